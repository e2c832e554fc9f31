/*
 * Shows the signed-in user's own comments as a paged list and lets the user select comments and
 * delete them. messageRun fetches one page at a time: the LoadingListView header starts a refresh
 * through onRefresh, and settling on the last row calls onLoadMore. Tapping function_layout
 * switches between browse mode and manage mode, where rows show checkboxes and the chosen ids
 * collect in deleteList. The delete button turns those ids into json, a confirm dialog follows,
 * and deleteRun posts them and reloads page one. The flags isLoading, isLoadMore, isSelect, isAll,
 * clickItem and delInit are shared by the network callbacks and the adapter's getView, and every
 * load ends in accessState.
 */
package com.rendavan.activity.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.CardDetailActivity;
import com.rendavan.activity.daily.AuthorDetailActivity;
import com.rendavan.activity.daily.ThemeActivity;
import com.rendavan.entity.CardDetailEntity;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Description: 我的评论 <br>
 */
@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class MyCommentActivity extends Activity implements View.OnClickListener, PulltoRefreshListener,
        AbsListView.OnScrollListener {

    private LayoutInflater layoutInflater;
    private Toast t;
    private TextView tv;
    private Context mContext;
    // 1-based number of the last page requested. Multiplied by pageSize it gives the count a run
    // of full pages would hold: after page 2 with pageSize 20, that is 40 messages.
    private int pageIndex = 1;
    private int pageSize = 20;
    // Backing list for the adapter. A refresh replaces its contents and a load-more appends to it.
    private List<MessageEntity> messages = new ArrayList<MessageEntity>();
    // Selected comment ids, stored as strings built with id + "", so contains and remove compare
    // by value rather than by object.
    private List<String> deleteList = new ArrayList<String>();
    private HeaderView mHeaderView = null;
    private Scroller mScroller = null;
    private LoadingListView list;
    private View hintView;
    private ImageView hintImg;
    private TextView hintText;
    private int bmSize;
    private Bitmap noNetWorkBm, noDataBm;
    private String noNetWorkStr, noDataStr;
    private View footView;
    private TextView functionName;
    private CheckBox selectCheckBox;
    private View bottomLayout;
    // Both flags make onLoadMore skip while a request is pending. accessState clears them both
    // when any load finishes.
    private boolean isLoading = false, isLoadMore = false;
    private MessageBaseAdapter adapter;
    // isSelect is true in browse mode and false in manage mode. clickItem records whether the last
    // selection change came from a row tap (true) or from the select-all box (false), which
    // decides whether getView redraws every row from isAll.
    private boolean isSelect = true, clickItem;
    // Request body assembled by the delete case in onClick and read later by deleteRun.
    private String json = "";
    private AlertDialog dlg, loadingDlg;
    // delInit is set after a successful delete so redrawn rows show cleared checkboxes. isAll
    // mirrors the last state of the select-all box.
    private boolean delInit = false, isAll = false;
    private View maskLayout;
    private int type = 1;
    private View footerView;
    private ImageView footerImgView;
    private AnimationDrawable animation1;
    private TextView footerTextView;
    // Set to 1 only when a load fails with nothing on screen. A tap on the hint layout retries
    // only while it is nonzero.
    private int error;
    private View footerHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_comment_layout);
        // The two hint bitmaps are decoded once, scaled to a bmSize square, and recycled in
        // onDestroy.
        bmSize = (int) getResources().getDimension(R.dimen.no_hint_bm_size);
        noNetWorkStr = getResources().getString(R.string.no_network_hint);
        noDataStr = "你还没有任何评论…";
        noDataBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_data_hint);
        noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
        noNetWorkBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_network_hint);
        noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize, bmSize);
        TextView title = (TextView) findViewById(R.id.rendavan_header_name);
        title.setText("我的评论");
        findViewById(R.id.back).setOnClickListener(this);
        // initView looks up views in the layout, so it must run after setContentView.
        initView();
    }

    private void initView() {
        layoutInflater = LayoutInflater.from(this);
        // Toast and its text view are kept so the freeze notice in onClick can reuse them.
        t = MethodUtil.getToast(this);
        tv = (TextView) t.getView().findViewById(R.id.toast_text);
        mContext = this;
        footView = LayoutInflater.from(mContext).inflate(R.layout.my_release_list_footview, null);
        bottomLayout = findViewById(R.id.bottom_layout);
        findViewById(R.id.function_layout).setOnClickListener(this);
        functionName = (TextView) findViewById(R.id.function_name);
        functionName.getPaint().setFakeBoldText(true);
        functionName.setText("管理");
        selectCheckBox = (CheckBox) findViewById(R.id.all_select);
        findViewById(R.id.delete).setOnClickListener(this);
        maskLayout = findViewById(R.id.mask_layout);
        // Select-all box: checking it fills deleteList with every loaded id, and unchecking it
        // empties deleteList.
        selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton select, boolean isall) {
                // Setting clickItem to false makes getView apply isAll to each row, overriding
                // checks made on single rows.
                clickItem = false;
                deleteList.clear();
                if (isall) {
                    select.setButtonDrawable(R.drawable.select_yes);
                    // Only messages already loaded are added, so select-all covers the pages
                    // fetched so far and no more.
                    for (int i = 0; i < messages.size(); i++) {
                        deleteList.add(messages.get(i).getId() + "");
                    }
                } else {
                    select.setButtonDrawable(R.drawable.select_no);
                    deleteList.clear();
                }
                isAll = isall;
                adapter.notifyDataSetChanged();
            }
        });
        list = (LoadingListView) findViewById(R.id.message_list);
        hintView = findViewById(R.id.hint_layout);
        hintView.setOnClickListener(this);
        hintImg = (ImageView) findViewById(R.id.hint_img);
        hintText = (TextView) findViewById(R.id.hint_text);
        // Loading dialog shown while the first page loads. dissDialog later closes it through
        // handler message 1.
        loadingDlg = MethodUtil.creatDialog(this, hintView);
        // Header and footer are added before setAdapter, which older ListView versions require.
        initHeaderView(this);
        initFooterView(this);
        adapter = new MessageBaseAdapter();
        list.setAdapter(adapter);
        // run is called on the UI thread, which only queues the asynchronous request for the first
        // page.
        messageRun.run();
    }

    // Installs the pull-to-refresh HeaderView and its decelerating Scroller on the list. It also
    // registers this activity for onRefresh/onLoadMore and for scroll events.
    private void initHeaderView(Context context) {
        mHeaderView = new HeaderView(context);
        list.addHeaderView(mHeaderView);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        list.setmScroller(mScroller);
        list.setmHeaderView(mHeaderView);
        list.setListener(this);
        list.setOnScrollListener(this);
    }

    // Footer row shows either the rf_anim frame animation with a loading text or the end-of-list
    // text. footerHeaderView is the part made visible once the end is reached.
    private void initFooterView(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.footer_header, null);
        footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
        footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
        footerImgView.setImageResource(R.drawable.rf_anim);
        animation1 = (AnimationDrawable) footerImgView.getDrawable();
        footerHeaderView = footerView.findViewById(R.id.header_content);
        list.addFooterView(footerView);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer rows, so this fires when the list comes to rest
        // with the footer in view.
        if (SCROLL_STATE_IDLE == scrollState) {
            // 判断滚动到底部
            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                onLoadMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    // Posts json (the commentIds array) to the delete endpoint with the user token appended. On
    // success it clears the selection, reloads page one and returns the screen to browse mode.
    private Runnable deleteRun = new Runnable() {

        @Override
        public void run() {
            OkHttpClientService.postJson("http://app.example/am-v30/api/DeleteMyComment_v2/" + MethodUtil.user.getToken(), json,
                    new ResultCallback<ResponseObject<List<CardDetailEntity>>>() {

                        @Override
                        public void onError(Request request, Exception e) {
                        }

                        @Override
                        public void onResponse(ResponseObject<List<CardDetailEntity>> response) {
                            if (response.getResponse().isSuccess()) {
                                deleteList.clear();
                                // Makes getView draw checkboxes unchecked on the rows redrawn for
                                // the reloaded list.
                                delInit = true;
                                pageIndex = 1;
                                // Reloading from page 1 drops the deleted comments from the list.
                                messageRun.run();
                                isSelect = true;
                                functionName.setText("管理");
                                list.removeFooterView(footView);
                                bottomLayout.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    };

    // Clears both flags so the response is treated as a fresh list and messages is emptied before
    // it is filled.
    @Override
    public void onRefresh() {
        isLoading = false;
        isLoadMore = false;
        pageIndex = 1;
        messageRun.run();
    }

    @Override
    public void onLoadMore() {
        // Ignored while any load is pending, so repeated scroll stops cannot stack requests.
        if (!isLoading && !isLoadMore) {
            // Another page can exist only if every page so far came back full. With 20 messages on
            // page 1, page 2 is requested; with 13 messages, the end text is shown.
            if (messages.size() == pageSize * pageIndex) {
                isLoading = false;
                isLoadMore = true;
                pageIndex++;
                messageRun.run();
                // Footer animation and loading text stay on until the response updates the footer.
                animation1.start();
                footerImgView.setVisibility(View.VISIBLE);
                footerTextView.setText("加载中");
            } else {
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // No further request is made in this branch; the footer just shows the end-of-list
                // text without its icon.
                footerTextView.setText("已经全部加载完毕");
                footerImgView.setVisibility(View.GONE);
            }
        }
    }

    private Runnable messageRun = new Runnable() {

        @Override
        public void run() {
            // GET request whose path carries pageIndex, pageSize and the user token, in that
            // order.
            OkHttpClientService.getAsyn("http://app.example/am-v30/api/MyComment_v2/" + pageIndex + "/" + pageSize + "/"
                    + MethodUtil.user.getToken(),
                    new ResultCallback<ResponseObject<List<MessageEntity>>>() {

                        @Override
                        public void onError(Request request, Exception e) {
                            // The hint view's tag records how many messages are currently held.
                            hintView.setTag(messages.size());
                            // Undoes the page increment made by onLoadMore, so the next load-more
                            // asks for the same page again.
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            // The no-network hint and the retry flag are used only when nothing
                            // has loaded; if earlier rows exist, the list stays as it is.
                            if (messages.size() == 0) {
                                hintImg.setImageBitmap(noNetWorkBm);
                                hintText.setText(noNetWorkStr);
                                error = 1;
                            }
                            accessState();
                        }

                        @Override
                        public void onResponse(ResponseObject<List<MessageEntity>> response) {
                            // A load-more appends to messages. Every other load (first load,
                            // refresh, retry, post-delete reload) replaces the contents.
                            if (!isLoadMore) {
                                messages.clear();
                            }
                            // A null result adds nothing. On a non-load-more request, messages was
                            // already cleared above, so the list ends up empty.
                            if (response.getResponse().getResult() != null) {
                                for (int i = 0; i < response.getResponse().getResult().size(); i++) {
                                    messages.add(response.getResponse().getResult().get(i));
                                }
                                adapter.notifyDataSetChanged();
                            }
                            hintView.setTag(messages.size());
                            // With no comments, the no-data hint is shown and the manage button is
                            // hidden, since there is nothing to select.
                            if (messages.size() == 0) {
                                hintImg.setImageBitmap(noDataBm);
                                hintText.setText(noDataStr);
                                functionName.setVisibility(View.GONE);
                            }
                            else {
                                functionName.setVisibility(View.VISIBLE);
                                // A short page marks the end of the list. For example, pageIndex 2
                                // with 35 messages is below 40, so the end text appears at once.
                                if (messages.size() < pageSize * pageIndex) {
                                    footerHeaderView.setVisibility(View.VISIBLE);
                                    footerTextView.setText("已经全部加载完毕");
                                    footerImgView.setVisibility(View.GONE);
                                }
                            }
                            accessState();
                            if (!isLoading) {
                                handler.sendEmptyMessageDelayed(2, 1000);
                            }
                        }
                    });
        }
    };

    // Adapter over messages; the ListView adds the header and footer rows itself. Each row is
    // drawn from the current mode and selection flags.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            MessageView messageView;
            // Inflates a row once and keeps its view lookups in the tag. Recycled rows reuse the
            // holder, so every field below is reset on each call.
            if (convertView == null) {
                messageView = new MessageView();
                convertView = layoutInflater.inflate(R.layout.my_message_child, null);
                messageView.cardTitle = (TextView) convertView.findViewById(R.id.card_title);
                messageView.content = (TextView) convertView.findViewById(R.id.message_content);
                messageView.replyAvatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                messageView.replyName = (TextView) convertView.findViewById(R.id.nickName);
                messageView.theme = (TextView) convertView.findViewById(R.id.label_name);
                messageView.creatTime = (TextView) convertView.findViewById(R.id.time);
                messageView.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                messageView.replyLayout = convertView.findViewById(R.id.reply_layout);
                // The reply block of the shared row layout is always hidden on this screen.
                messageView.replyLayout.setVisibility(View.GONE);
                messageView.themeLayout = convertView.findViewById(R.id.theme_layout);
                messageView.vipView = (ImageView) convertView.findViewById(R.id.vip_img);
                messageView.lvView = (TextView) convertView.findViewById(R.id.lv_num_text);
                convertView.setTag(messageView);
            }
            else {
                messageView = (MessageView) convertView.getTag();
            }
            final MessageEntity message = messages.get(position);
            // Avatar, level and VIP badge come from the signed-in user rather than from the
            // message, since every comment listed is that user's own.
            if (MethodUtil.user != null) {
                MethodUtil.setImgBitmap(messageView.replyAvatar, MethodUtil.user.getAvatar(), R.drawable.user_test);
                messageView.replyAvatar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, AuthorDetailActivity.class);
                        intent.putExtra("userId", message.getUser().getId());
                        mContext.startActivity(intent);
                    }
                });
            }
            // Level number and badge background are both derived from the member level code
            // through IntegralStatusUtil.
            int lv = IntegralStatusUtil.getLvNum(MethodUtil.user.getSigninStatus().getMemberLevel().getCode());
            int lvDrawable = IntegralStatusUtil.getLvDrawable(MethodUtil.user.getSigninStatus().getMemberLevel().getCode());
            messageView.lvView.setText(lv + "");
            messageView.lvView.setBackgroundResource(lvDrawable);
            // The VIP badge is hidden when the special mark is empty or "0", and shown for any
            // other value.
            if (TextUtils.isEmpty(MethodUtil.user.getSpecialMark()) || "0".equals(MethodUtil.user.getSpecialMark())) {
                messageView.vipView.setVisibility(View.GONE);
            }
            else {
                messageView.vipView.setVisibility(View.VISIBLE);
            }
            // In manage mode each checkbox reflects whether deleteList holds this row's id, and a
            // row tap toggles that id.
            if (!isSelect) {
                messageView.checkBox.setVisibility(View.VISIBLE);
                if (deleteList.contains(messages.get(position).getId() + "")) {
                    messageView.checkBox.setButtonDrawable(R.drawable.select_yes);
                }
                else {
                    messageView.checkBox.setButtonDrawable(R.drawable.select_no);
                }
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Marks the change as a row tap, so later redraws skip the isAll reset and
                        // keep choices made on single rows.
                        clickItem = true;
                        CheckBox itemCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
                        if (deleteList.contains(messages.get(position).getId() + "")) {
                            deleteList.remove(messages.get(position).getId() + "");
                            itemCheckBox.setChecked(false);
                            itemCheckBox.setButtonDrawable(R.drawable.select_no);
                        }
                        else {
                            deleteList.add(messages.get(position).getId() + "");
                            itemCheckBox.setChecked(true);
                            itemCheckBox.setButtonDrawable(R.drawable.select_yes);
                        }
                        // Only the select-all drawable changes here, not its checked state, so
                        // onCheckedChanged does not fire and deleteList is left alone.
                        if (deleteList.size() == messages.size()) {
                            selectCheckBox.setButtonDrawable(R.drawable.select_yes);
                        }
                        else {
                            selectCheckBox.setButtonDrawable(R.drawable.select_no);
                        }
                    }
                });
            }
            else {
                // In browse mode the checkbox is hidden and a row tap opens CardDetailActivity for
                // the comment's topic.
                messageView.checkBox.setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, CardDetailActivity.class);
                        intent.putExtra("cardId", message.getTopic().getId());
                        mContext.startActivity(intent);
                    }
                });
            }
            // When the selection came from the select-all box, every row follows isAll, and
            // delInit is cleared.
            if (!clickItem) {
                delInit = false;
                if (isAll) {
                    messageView.checkBox.setChecked(true);
                    messageView.checkBox.setButtonDrawable(R.drawable.select_yes);
                }
                else {
                    messageView.checkBox.setChecked(false);
                    messageView.checkBox.setButtonDrawable(R.drawable.select_no);
                }
            }
            // delInit can still be set here only when clickItem is true, because the block above
            // clears it otherwise. In that case the row is drawn unchecked after a delete.
            if (delInit) {
                messageView.checkBox.setChecked(false);
                messageView.checkBox.setButtonDrawable(R.drawable.select_no);
            }
            messageView.cardTitle.setText(message.getTopic().getTitle());
            String content = message.getContent();
            // A comment with no text is shown as a picture placeholder.
            if (TextUtils.isEmpty(content)) {
                content = "[图片]";
            }
            // Content is passed through getHtmlStr, prefixed with a label, and run through the
            // emoji parser. That parser is given the same label and a colour resource.
            SpannableString spannableString = ParseEmojiMsgUtil.getExpressionString(mContext, "评论 : " + MethodUtil.getHtmlStr(content),
                    "评论 : ", "", R.color.person_center_my_horizontal_text_color);
            messageView.content.setText(spannableString);
            messageView.replyName.setText(message.getUser().getNickName());
            messageView.replyName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, AuthorDetailActivity.class);
                    intent.putExtra("userId", message.getUser().getId());
                    mContext.startActivity(intent);
                }
            });
            // Creation dates are parsed as yyyy-MM-dd HH:mm:ss. If parsing fails, date stays null
            // and the time view is not updated for this row.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = sdf.parse(message.getCreateDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Display format keeps month, day, hour and minute.
            SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd HH:mm");
            messageView.theme.setText(message.getTheme().getTitle());
            messageView.themeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ThemeActivity.class);
                    intent.putExtra("themeId", message.getTheme().getId());
                    intent.putExtra("themeName", message.getTheme().getTitle());
                    mContext.startActivity(intent);
                }
            });
            // In manage mode the theme, avatar and name links stop taking clicks, so taps on those
            // spots do not open other screens.
            if (!isSelect) {
                messageView.themeLayout.setClickable(false);
                messageView.replyAvatar.setClickable(false);
                messageView.replyName.setClickable(false);
            }
            else {
                messageView.themeLayout.setClickable(true);
                messageView.replyAvatar.setClickable(true);
                messageView.replyName.setClickable(true);
            }
            if (date != null) {
                messageView.creatTime.setText(sdf1.format(date));
            }
            return convertView;
        }

        /**
         * Holder for one row's views, kept in the row's tag.
         */
        private class MessageView {
            public TextView cardTitle;
            public TextView content;
            public CircularImageView replyAvatar;
            public TextView replyName;
            public TextView theme;
            public TextView creatTime;
            public View replyLayout;
            public View themeLayout;
            public CheckBox checkBox;
            public ImageView vipView;
            public TextView lvView;
        }
    }

    // Message 1 dismisses the loading dialog and message 2 ends the list's refresh state. Both are
    // posted with a one-second delay.
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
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

    // Closes the loading dialog a second after a load completes, and only if it is still showing.
    private void dissDialog() {
        if (loadingDlg.isShowing()) {
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.function_layout:
                // A frozen account gets the freeze toast and stays in browse mode.
                if (MethodUtil.user != null && MethodUtil.isFreeze()) {
                    MethodUtil.showFreezeToast(tv, t, this);
                    return;
                }
                // Switches mode. The bottom bar and the extra footView are shown together and
                // removed together.
                if (isSelect) {
                    isSelect = false;
                    functionName.setText("取消");
                    bottomLayout.setVisibility(View.VISIBLE);
                    list.addFooterView(footView);
                }
                else {
                    isSelect = true;
                    functionName.setText("管理");
                    list.removeFooterView(footView);
                    bottomLayout.setVisibility(View.GONE);
                }
                // Redraw so every row picks up the new isSelect value.
                adapter.notifyDataSetChanged();
                break;
            case R.id.delete_yes_view:
                // Sends the json built when the delete button was pressed, then closes the confirm
                // dialog.
                deleteRun.run();
                dlg.cancel();
                break;
            case R.id.delete_cancel:
                dlg.cancel();
                break;
            case R.id.delete:
                // Builds a quoted id array: ids 7 and 9 give {"request":{"commentIds":["7","9"]}}.
                // With nothing selected, no dialog opens.
                if (deleteList.size() > 0) {
                    String casdsId = "";
                    for (int i = 0; i < deleteList.size(); i++) {
                        casdsId = casdsId + "\"" + deleteList.get(i) + "\"";
                        if (i != deleteList.size() - 1) {
                            casdsId += ",";
                        }
                    }
                    json = "{ \"request\":{ \"commentIds\":[" + casdsId + "]}}";
                    creatDialog();
                }
                break;
            case R.id.hint_layout:
                // Retries only after a failed load left the list empty. isLoading is set so
                // load-more stays off until this request finishes.
                if (error != 0) {
                    error = 0;
                    isLoading = true;
                    isLoadMore = false;
                    loadingDlg = MethodUtil.creatDialog(this, hintView);
                    messageRun.run();
                }
                break;
            default:
                break;
        }
    }

    // Run at the end of every load, whether it failed or succeeded. It clears the loading flags,
    // schedules the header to stop refreshing, hides the list when there are no messages, and
    // closes the loading dialog.
    private void accessState() {
        isLoading = false;
        isLoadMore = false;
        if (!isLoading) {
            handler.sendEmptyMessageDelayed(2, 1000);
        }
        if (hintView != null) {
            if (messages.size() != 0) {
                list.setVisibility(View.VISIBLE);
            }
            else {
                list.setVisibility(View.GONE);
            }
        }
        dissDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (noDataBm != null) {
            // Frees the hint bitmaps decoded in onCreate.
            noDataBm.recycle();
            noDataBm = null;
        }
        if (noNetWorkBm != null) {
            noNetWorkBm.recycle();
            noNetWorkBm = null;
        }
    }

    private void creatDialog() {
        // Confirm dialog is shown before setContentView, because AlertDialog installs its own
        // layout when shown and would replace a view set earlier. It cannot be cancelled by back
        // or by an outside tap.
        dlg = new AlertDialog.Builder(this, R.style.loadingdialog).create();
        dlg.show();
        dlg.setCancelable(false);
        View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
        // Both buttons route to onClick, which runs the delete or just cancels.
        view.findViewById(R.id.delete_yes_view).setOnClickListener(this);
        view.findViewById(R.id.delete_cancel).setOnClickListener(this);
        dlg.setContentView(view);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                maskLayout.setVisibility(View.GONE);
            }
        });
        // The mask stays visible while the dialog is open and is hidden by the dismiss listener.
        maskLayout.setVisibility(View.VISIBLE);
    }
}
