/*
 * Shows a paged, pull-to-refresh list of the signed-in user's comment messages or reply messages.
 * The constructor's type picks the mode (1 comment, 2 reply), and that value goes into the request
 * path. onCreateView inflates the layout once, then initView wires the list, header, footer and
 * adapter and runs messageRun for page one. Refresh, load-more and the retry hint all run
 * messageRun again, which fetches one page asynchronously and replaces or extends the shared
 * messages list. The isLoading and isLoadMore flags and pageIndex coordinate these calls, and
 * after each response accessState schedules the header collapse and dialog dismissal through the
 * handler.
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
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.CardDetailActivity;
import com.rendavan.activity.brooderbox.CommentActivity;
import com.rendavan.activity.daily.AuthorDetailActivity;
import com.rendavan.activity.daily.ThemeActivity;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.entity.MessageEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.IntegralStatusUtil;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CircularImageView;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 评论或者回复
 *
 * @ClassName: CommentOrReplyFragment
 * @Description: 评论或者回复
 */
@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class CommentOrReplyFragment extends Fragment implements
        PulltoRefreshListener, View.OnClickListener, AbsListView.OnScrollListener {
    // Key passed to both analytics page start and end calls in onResume and onPause, so the two
    // must match.
    private String mPageName = "CommentOrReplyFragment";
    private View view;
    private LoadingListView list;
    private MessageBaseAdapter adapter;
    private Context mContext;
    // Set to 1 only when a fetch fails while the list is empty; a tap on the hint retries only
    // while it is nonzero, then resets it to 0.
    private int error;
    private Toast toast;
    private TextView toastText;
    private View hintView;
    private ImageView hintImg;
    private TextView hintText;
    private Bitmap noDataBm;
    private String noDataStr;
    private Bitmap noNetWorkBm;
    private String noNetWorkStr;
    // Pixel size read from a dimen resource; both hint bitmaps are scaled to a square of this
    // size.
    private int bmSize;
    // Pages are 1-based; pageSize * pageIndex is the count expected when every page so far was
    // full, e.g. 20 * 2 = 40 after two full pages.
    private int pageIndex = 1;// 当前为第几页
    private int pageSize = 20;// 每页显示的最大数量
    // Shared by the adapter and the network callbacks: cleared on a refresh or first-load response
    // and appended to on a load-more response.
    private List<MessageEntity> messages = new ArrayList<MessageEntity>();
    private HeaderView mHeaderView = null;
    private View footerView, footerHeaderView;
    private ImageView footerImgView;
    private TextView footerTextView;
    private AnimationDrawable footerAnimation;
    private Scroller mScroller = null; // 用于完成滚动操作的实例
    // Both flags are set when a refresh or load-more starts and cleared in both callbacks; while
    // either is true, onRefresh and onLoadMore do nothing.
    private boolean isLoading = false;
    private boolean isLoadMore = false;
    private AlertDialog loadingDlg;// 加载中的对话框
    // Defaults to comment mode when the no-argument constructor is used.
    private int type = 1;
    private LayoutInflater layoutInflater;

    public CommentOrReplyFragment() {
        // type = 1:评论，2：回复
    }

    // Takes the list mode directly, 1 for comments or 2 for replies, instead of reading it from
    // arguments.
    @SuppressLint("ValidFragment")
    public CommentOrReplyFragment(int type) {
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null != inflater) {
            // The inflated view is cached in a field, so a later onCreateView returns the same
            // view and initView and the first fetch run only once.
            if (view == null) {
                view = inflater.inflate(R.layout.tab_comment_layout, null);
                bmSize = (int) getResources().getDimension(
                        R.dimen.no_hint_bm_size);
                noNetWorkStr = getResources().getString(
                        R.string.no_network_hint);
                if (type == 2) {
                    noDataStr = "你暂时还没有数据…";
                } else {
                    noDataStr = "你暂时还没有数据…";
                }
                noDataBm = BitmapFactory.decodeResource(getResources(),
                        R.drawable.no_data_hint);
                // Replaces the decoded bitmap with its bmSize square copy; both hint bitmaps are
                // recycled in onDestroy.
                noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
                noNetWorkBm = BitmapFactory.decodeResource(getResources(),
                        R.drawable.no_network_hint);
                noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize,
                        bmSize);
                initView();
            }
        }
        return view;
    }

    /**
     * <p>
     * Title: initView
     * </p>
     * <p>
     * Description: 初始化视图
     * </p>
     */
    private void initView() {
        // Order matters: list must be found before header and footer are added, and both are added
        // before setAdapter, as older ListView versions require; messageRun then requests page
        // one.
        layoutInflater = LayoutInflater.from(getContext());
        mContext = getContext();
        toast = MethodUtil.getToast(mContext);
        toastText = (TextView) toast.getView().findViewById(R.id.toast_text);
        list = (LoadingListView) view.findViewById(R.id.message_list);
        hintView = view.findViewById(R.id.hint_layout);
        hintView.setOnClickListener(this);
        hintImg = (ImageView) view.findViewById(R.id.hint_img);
        hintText = (TextView) view.findViewById(R.id.hint_text);
        initHeaderView(getContext());
        initFooterView(getContext());
        adapter = new MessageBaseAdapter();
        list.setAdapter(adapter);
        messageRun.run();
    }

    // Lets a caller trigger a load from outside; it does nothing once any message is present and
    // does not touch pageIndex or the loading flags.
    public void getData() {
        if (messages.size() == 0) {
            messageRun.run();
        }
    }

    // Pairs with onPause to report this page's visible time to both analytics services.
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        TCAgent.onPageStart(getContext(), mPageName);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        TCAgent.onPageEnd(getContext(), mPageName);
    }

    /**
     * <p>
     * Title: initHeaderView
     * </p>
     * <p>
     * Description: 初始化HeaderView刷新加载视图
     * </p>
     */
    private void initHeaderView(Context context) {
        // 初始化Handeview刷新加载视图
        mHeaderView = new HeaderView(context);
        // LoadingListView receives the header, the scroller and this fragment as listener, which
        // it uses to animate the pull and to call onRefresh and onLoadMore.
        list.addHeaderView(mHeaderView);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        list.setmScroller(mScroller);
        list.setmHeaderView(mHeaderView);
        list.setListener(CommentOrReplyFragment.this);
        list.setOnScrollListener(CommentOrReplyFragment.this);
    }

    /**
     * <p>
     * Title: initFooterView
     * </p>
     * <p>
     * Description: 初始化FooterView刷新加载视图
     * </p>
     */
    private void initFooterView(Context context) {
        // The footer holds the loading animation and the status text; footerHeaderView is its
        // content area, made visible when a load-more starts or the last page is reached.
        footerView = LayoutInflater.from(context).inflate(
                R.layout.footer_header, null);
        footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
        footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
        footerImgView.setImageResource(R.drawable.rf_anim);
        footerAnimation = (AnimationDrawable) footerImgView.getDrawable();
        footerHeaderView = footerView.findViewById(R.id.header_content);
        list.addFooterView(footerView);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer rows, so this is true when the footer is the
        // last visible row and scrolling has stopped.
        if (scrollState == SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() == view.getCount() - 1) {
            onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onRefresh() {
        // Restarts from page one; because isLoadMore stays false, the response clears messages
        // before adding the new page.
        if (!isLoading && !isLoadMore) {
            isLoading = true;
            isLoadMore = false;
            pageIndex = 1;
            messageRun.run();
        }
    }

    @Override
    public void onLoadMore() {
        if (!isLoading && !isLoadMore) {
            footerHeaderView.setVisibility(View.VISIBLE);
            // Only a list that exactly fills every requested page can have another page. With 20
            // per page on page 1, 20 messages requests page 2, while 15 shows the all-loaded text.
            if (messages.size() == pageSize * pageIndex) {
                // isLoadMore true makes onResponse append rather than clear, and makes onError
                // roll pageIndex back.
                isLoading = false;
                isLoadMore = true;
                pageIndex = pageIndex + 1;
                messageRun.run();
                footerAnimation.start();
                footerImgView.setVisibility(View.VISIBLE);
                footerTextView.setText("加载中");
            } else if (messages.size() < (pageSize * pageIndex)) {
                footerTextView.setText("已经全部加载完毕");
                footerImgView.setVisibility(View.GONE);
            }
        }
    }

    // Reads the fragment's messages list directly, so notifyDataSetChanged must follow every
    // change to that list; item ids are always 0.
    private class MessageBaseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            MessageView messageView = null;
            // Holder pattern: a new row is inflated and its child views looked up once and stored
            // in the tag, and recycled rows reuse them from the tag.
            if (convertView == null) {
                messageView = new MessageView();
                convertView = layoutInflater.inflate(R.layout.my_message_child,
                        null);
                messageView.cardTitle = (TextView) convertView
                        .findViewById(R.id.card_title);
                messageView.content = (TextView) convertView
                        .findViewById(R.id.message_content);
                messageView.replyAvatar = (CircularImageView) convertView
                        .findViewById(R.id.avatar);
                messageView.replyName = (TextView) convertView
                        .findViewById(R.id.nickName);
                messageView.theme = (TextView) convertView
                        .findViewById(R.id.label_name);
                messageView.creatTime = (TextView) convertView
                        .findViewById(R.id.time);
                messageView.themeLayout = convertView
                        .findViewById(R.id.theme_layout);
                messageView.replyLayout = convertView
                        .findViewById(R.id.reply_layout);
                messageView.vipView = (ImageView) convertView.findViewById(R.id.vip_img);
                messageView.lvView = (TextView) convertView.findViewById(R.id.lv_num_text);
                convertView.setTag(messageView);
            } else
                messageView = (MessageView) convertView.getTag();
            final MessageEntity message = messages.get(position);
            // The avatar image is set only when the user has an avatar value, with user_test as
            // the fallback drawable for the load.
            if (message.getUser().getAvatar() != null) {
                MethodUtil.setImgBitmap(messageView.replyAvatar, message
                        .getUser().getAvatar(), R.drawable.user_test);
            }
            // Both the level number and its badge background are derived from the same member
            // level value.
            int lv = IntegralStatusUtil.getLvNum(message.getUser().getMemberLevel());
            int lvDrawable = IntegralStatusUtil.getLvDrawable(message.getUser().getMemberLevel());
            messageView.lvView.setText(lv + "");
            messageView.lvView.setBackgroundResource(lvDrawable);
            // The VIP badge shows for any special mark except an empty one or "0".
            if (TextUtils.isEmpty(message.getUser().getSpecialMark()) || "0".equals(message.getUser().getSpecialMark())) {
                messageView.vipView.setVisibility(View.GONE);
            } else {
                messageView.vipView.setVisibility(View.VISIBLE);
            }
            try {
                // The regex rewrites any % not followed by two hex digits as %25, so URLDecoder
                // does not throw on stray percent signs; "50% off" becomes "50%25 off" and decodes
                // back to "50% off".
                messageView.cardTitle.setText(URLDecoder.decode(message
                        .getTopic().getTitle()
                        .replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8"));
                // A message with no text is shown as the image placeholder text.
                String content = message.getContent();
                if (TextUtils.isEmpty(content)) {
                    content = "[图片]";
                }
                // The visible text is a mode prefix followed by the content after getHtmlStr; the
                // prefix alone and a colour resource are also passed to ParseEmojiMsgUtil to build
                // the span.
                SpannableString spannableString = ParseEmojiMsgUtil
                        .getExpressionString(mContext, (type == 1 ? "评论" : "回复")
                                + " : " + MethodUtil.getHtmlStr(content), (type == 1 ? "评论"
                                : "回复") + " : ", "",
                                R.color.person_center_my_horizontal_text_color);
                messageView.content.setText(spannableString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            messageView.replyName.setText(message.getUser().getNickName());
            // Tapping the avatar or the nickname opens the same author page, keyed by the message
            // user's id.
            messageView.replyAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext,
                            AuthorDetailActivity.class);
                    intent.putExtra("userId", message.getUser().getId());
                    mContext.startActivity(intent);
                }
            });
            messageView.replyName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext,
                            AuthorDetailActivity.class);
                    intent.putExtra("userId", message.getUser().getId());
                    mContext.startActivity(intent);
                }
            });
            // Parses the server time as yyyy-MM-dd HH:mm:ss and shows it as MM-dd HH:mm; if
            // parsing fails, date stays null and the time text is left as it was.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = sdf.parse(message.getCreateDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd HH:mm");
            messageView.theme.setText(message.getTheme().getTitle());
            // Opens the theme page with the theme's id and title.
            messageView.themeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ThemeActivity.class);
                    intent.putExtra("themeId", message.getTheme().getId());
                    intent.putExtra("themeName", message.getTheme().getTitle());
                    mContext.startActivity(intent);
                }
            });
            if (date != null)
                messageView.creatTime.setText(sdf1.format(date));
            // Replying requires login: with no user it opens login, and a frozen account gets a
            // toast. Otherwise it opens CommentActivity with the card, the replied user and
            // comment, the first topic thumbnail or an empty string, and the title, adding
            // replyCommentName only in reply mode. mContext must be an Activity for the
            // result-returning start.
            messageView.replyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MethodUtil.user == null) {
                        mContext.startActivity(new Intent(mContext, LoginActivity.class));
                    } else if (null != MethodUtil.user && MethodUtil.isFreeze()) {
                        MethodUtil.showFreezeToast(toastText, toast, mContext);
                    } else {
                        Intent intent = new Intent(mContext,
                                CommentActivity.class);
                        intent.putExtra("cardId", message.getTopic().getId());
                        intent.putExtra("replyUserId", message.getUser()
                                .getId());
                        intent.putExtra("replyCommentId", message.getId());
                        String picPath = "";
                        if (message.getTopic().getImages() != null) {
                            if (0 < message.getTopic().getImages().size()) {
                                picPath = message.getTopic().getImages()
                                        .get(0).getThumbnailPath();
                            }
                        }
                        intent.putExtra("picPath", picPath);
                        intent.putExtra("title", message.getTopic().getTitle());
                        intent.putExtra("name", MethodUtil.user.getNickName());
                        if (type != 1)
                            intent.putExtra("replyCommentName", message.getUser()
                                    .getNickName());
                        ((Activity) mContext).startActivityForResult(intent, 1);
                    }
                }
            });
            // Tapping anywhere else on the row opens the card detail for the message's topic.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext,
                            CardDetailActivity.class);
                    intent.putExtra("cardId", message.getTopic().getId());
                    mContext.startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Row view holder stored as the convertView tag.
         */
        private class MessageView {
            public TextView cardTitle;
            public TextView content;
            public CircularImageView replyAvatar;
            public TextView replyName;
            public TextView theme;
            public TextView creatTime;
            public View themeLayout;
            public View replyLayout;
            public ImageView vipView;
            public TextView lvView;
        }
    }

    /**
     * <p>
     * Title: dissDialog
     * </p>
     * <p>
     * Description: 消失对话框
     * </p>
     */
    private void dissDialog() {
        // Dismissal is delayed one second through handler message 1, and is only scheduled if the
        // dialog is showing at this point.
        if (loadingDlg != null && loadingDlg.isShowing()) {
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * <p>
     * Title: accessState
     * </p>
     * <p>
     * Description: 获取网络请求状态，显示相应的信息
     * </p>
     */
    private void accessState() {
        // Runs after every response. The header collapse (message 2) is delayed one second, and
        // the list is hidden when empty so the hint view the callback prepared stands alone.
        if (!isLoading) {
            handler.sendEmptyMessageDelayed(2, 1000);
        }
        if (hintView != null) {
            if (messages.size() != 0) {
                list.setVisibility(View.VISIBLE);
            } else {
                list.setVisibility(View.GONE);
            }
        }
        dissDialog();
    }

    // Message 1 dismisses the loading dialog and message 2 collapses the pull-to-refresh header;
    // other codes are ignored.
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadingDlg.dismiss();
                    break;
                case 2:
                    list.stopRefresh();
                    break;
                default:
                    break;
            }
        }
    };


    // Frees the two hint bitmaps built in onCreateView.
    public void onDestroy() {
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hint_layout:
                // Retry is offered only after a failed first load. It shows a loading dialog,
                // later closed by dissDialog, and runs the request as a non-append load.
                if (error != 0) {
                    error = 0;
                    isLoading = true;
                    isLoadMore = false;
                    loadingDlg = MethodUtil.creatDialog(mContext, hintView);
                    messageRun.run();
                }
            default:
                break;
        }
    }

    /**
     * 我的消息
     */
    private Runnable messageRun = new Runnable() {
        @Override
        public void run() {
            // Nothing is requested without a signed-in user. The path carries type, page index,
            // page size and the user's token, in that order.
            if (MethodUtil.user != null) {
                OkHttpClientService
                .getAsyn("http://api.service.example/am-v30/api/MyCommentMessages_v2/"
                        + type
                        + "/"
                        + pageIndex
                        + "/"
                        + pageSize
                        + "/"
                        + MethodUtil.user
                        .getToken(),
                        new ResultCallback<ResponseObject<List<MessageEntity>>>() {
                            @Override
                            public void onError(Request request,
                                                Exception e) {
                                // A failed load-more steps pageIndex back, so the next attempt
                                // asks for the same page again, and the footer shows the network
                                // hint.
                                if (isLoadMore) {
                                    pageIndex = pageIndex - 1;
                                    footerImgView.setVisibility(View.GONE);
                                    footerTextView.setText(noNetWorkStr);
                                }
                                isLoadMore = false;
                                isLoading = false;
                                // With nothing to show, the network hint appears and error is set,
                                // which turns the hint into a retry button.
                                if (messages.size() == 0) {
                                    hintView.setVisibility(View.VISIBLE);
                                    hintImg.setImageBitmap(noNetWorkBm);
                                    hintText.setText(noNetWorkStr);
                                    error = 1;
                                } else {
                                    hintView.setVisibility(View.GONE);
                                }
                                // The hint view's tag records the current message count after each
                                // response.
                                hintView.setTag(messages.size());
                                accessState();
                            }

                            @Override
                            public void onResponse(
                                    ResponseObject<List<MessageEntity>> message) {
                                // A refresh or first load replaces the list, while a load-more
                                // appends to it.
                                if (!isLoadMore) {
                                    messages.clear();
                                }
                                // A null result leaves the list unchanged, and the adapter is
                                // notified only when a result is present.
                                if (message.getResponse().getResult() != null) {
                                    for (int i = 0; i < message
                                            .getResponse()
                                            .getResult().size(); i++) {
                                        messages.add(message
                                                .getResponse()
                                                .getResult().get(i));
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                isLoadMore = false;
                                isLoading = false;
                                hintView.setTag(messages.size());
                                if (messages.size() == 0) {
                                    hintView.setVisibility(View.VISIBLE);
                                    hintImg.setImageBitmap(noDataBm);
                                    hintText.setText(noDataStr);
                                } else {
                                    hintView.setVisibility(View.GONE);
                                    // Fewer items than full pages means the last page has arrived:
                                    // page 2 returning 7 gives 27 < 40, so the footer shows all
                                    // loaded.
                                    if (messages.size() < (pageSize * pageIndex)) {
                                        footerHeaderView
                                                .setVisibility(View.VISIBLE);
                                        footerTextView
                                                .setText("已经全部加载完毕");
                                        footerImgView
                                                .setVisibility(View.GONE);
                                    }
                                }
                                // Called on success too, so the header collapse and the dialog
                                // dismissal also happen after a successful load.
                                accessState();
                            }
                        });
            }
        }
    };
}
