/*
 * A one-to-one text chat screen built on the EaseMob chat SDK. onCreate reads the peer's username,
 * nickname, avatar, special mark and list position from the launching intent, then wires the input
 * box, the emoji and "yan" panels and the list view. onConversationInit fetches the conversation
 * and tops it up from the database before onListViewCreation attaches the MessageAdapter. Sending
 * builds a text EMMessage carrying both sides' profile attributes and adds it to that
 * conversation. Leaving by the back button or back key hands the last message back to the caller
 * when a position was supplied. An SDK event listener registered in onCreate and removed in
 * onDestroy refreshes the list on new messages and posts a notification while the app is in the
 * background.
 */
package com.rendavan.activity.personal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.rendavan.adapter.MessageAdapter;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PasteEditText;
import com.rendavan.widget.PulltoRefreshListener;
import com.rendavan.widget.emoji.SelectFaceHelper;
import com.rendavan.widget.emoji.SelectYanHelper;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.NetUtils;

import java.util.List;

public class ChatActivity extends Activity implements View.OnClickListener,
		PulltoRefreshListener {

	private Context mContext;

	private LoadingListView listView;
	private MessageAdapter adapter;
	private PasteEditText mEditTextContent;
	private View buttonSend;

	// 表情
	private ImageView mFaceView;
	private TextView mYanView;
	private SelectFaceHelper mFaceHelper;
	private SelectYanHelper mYanHelper;
	private View mAddLayout, mAddFaceToolView, mAddYanToolView;
	private boolean isVisibilityFace = false;
	private boolean isVisibilityYan = false;

	private InputMethodManager manager;

	private EMConversation conversation;
	/**
	 * 聊天人的昵称
	 */
	private String toChatNickname;
	/**
	 * 聊天记录每页大小
	 */
	private final int pagesize = 20;
	/**
	 * 聊天用户id
	 */
	private String toChatUsername;
	/**
	 * 头像路径
	 */
	private String toChatAvatar;
	/**
	 * Never null after onCreate, because a missing or empty "special_mark" extra becomes "0".
	 */
	private String toSpecialMark;
	private HeaderView mHeaderView = null;
	private Scroller mScroller = null;
	/**
	 * Stays -1 when the caller passed no "position"; in that case leaving the screen sets no
	 * result.
	 */
	private int mPosition = 0;
	private MyConnectionListener connectionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mContext = this;

		toChatUsername = getIntent().getStringExtra("chat_username");

		toChatNickname = getIntent().getStringExtra("chat_nickname");
		toChatAvatar = getIntent().getStringExtra("chat_avatar");
		if (TextUtils.isEmpty(getIntent().getStringExtra("special_mark"))) {
			toSpecialMark = "0";
		} else {
			toSpecialMark = getIntent().getStringExtra("special_mark");
		}
		mPosition = getIntent().getIntExtra("position", -1);

		UserEntity.setUserNick(toChatNickname, (TextView) findViewById(R.id.name));
		buttonSend = findViewById(R.id.btn_send);
		buttonSend.setOnClickListener(this);
		mEditTextContent = (PasteEditText) findViewById(R.id.et_sendmessage);
		manager = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));

        listView = (LoadingListView) findViewById(R.id.list);
        initHeaderView(this);

		findViewById(R.id.back).setOnClickListener(this);

		mAddLayout = findViewById(R.id.add_layout);
		// add tool view
		mAddFaceToolView = findViewById(R.id.add_tool);
		mAddYanToolView = findViewById(R.id.add_yan);
		mFaceView = (ImageView) findViewById(R.id.emoji_view);
		mFaceView.setOnClickListener(this);
		mYanView = (TextView) findViewById(R.id.yan_view);
		mYanView.setOnClickListener(this);

        // 转发消息
        getIntent().getStringExtra("forward_msg_id");

        // The conversation is fetched and topped up here, before the adapter is created and first
        // refreshed in onListViewCreation.
        onConversationInit();
        onListViewCreation();

		this.mEditTextContent
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
					}
				});
		// Tapping the input box closes whichever panel is open, so the panel and the keyboard are
		// not shown together.
		this.mEditTextContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isVisibilityFace || isVisibilityYan) {
					isVisibilityFace = false;
					mAddLayout.setVisibility(View.GONE);
					mAddFaceToolView.setVisibility(View.GONE);

					isVisibilityYan = false;
					mAddYanToolView.setVisibility(View.GONE);
				}
			}
		});
		this.mEditTextContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		connectionListener = new MyConnectionListener();
		// Registered only after onListViewCreation has set the adapter, because the event listener
		// calls adapter.refreshSelectLast; both listeners are removed again in onDestroy.
		EMChatManager.getInstance().addConnectionListener(connectionListener);
		//注册一个接收消息的监听器
		EMChatManager.getInstance().registerEventListener(emEventListener);
	}

    /**
     * Adds a pull header labelled as loading and hands the same header and a decelerating Scroller
     * to the list, which calls back onRefresh and onLoadMore on this activity.
     */
    private void initHeaderView(Context context) {
        mHeaderView = new HeaderView(context);
        mHeaderView.setBackgroundColor(ContextCompat.getColor(this,R.color.card_list_line_color));
        TextView textView = (TextView) mHeaderView.findViewById(R.id.pull_text);
        textView.setText("正在加载中...");
        listView.addHeaderView(mHeaderView);

        mScroller = new Scroller(context, new DecelerateInterpolator());

        listView.setmScroller(mScroller);
        listView.setmHeaderView(mHeaderView);
        listView.setListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:// 点击发送按钮(发文字和表情)
            // The text body takes the input exactly as typed. Peer attributes come from the
            // intent, and a null mark becomes "0". Own attributes are added only when
            // MethodUtil.user is set, with a null nickname becoming "" and a null mark becoming
            // "0".
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            message.setChatType(EMMessage.ChatType.Chat);
            TextMessageBody txtBody = new TextMessageBody(mEditTextContent.getText().toString());

            //自己定义要拓展的消息内容，保存到message对象中
            message.setAttribute("toChatNickname", toChatNickname);
            message.setAttribute("toChatAvatar", toChatAvatar);
            message.setAttribute("toSpecialMark", toSpecialMark == null ? "0" : toSpecialMark);
            if (MethodUtil.user != null) {
                message.setAttribute("fromChatNickname", MethodUtil.user.getNickName() == null ? "" : MethodUtil.user.getNickName());
                message.setAttribute("fromChatAvatar", MethodUtil.user.getAvatar());
                message.setAttribute("fromSpecialMark", MethodUtil.user.getSpecialMark() == null ? "0" : MethodUtil.user.getSpecialMark());
            }
            message.addBody(txtBody);
            message.setReceipt(toChatUsername);
            conversation.addMessage(message);
            // The input is cleared only after the message is in the conversation;
            // refreshSelectLast then redraws the list at the newest entry.
            mEditTextContent.setText("");

            adapter.refreshSelectLast();
			break;
		case R.id.emoji_view:
			// Each helper is created lazily on its first tap, and both report picks and deletions
			// through the same mOnFaceOprateListener.
			if (mFaceHelper == null) {
				mFaceHelper = new SelectFaceHelper(this, mAddFaceToolView);
				mFaceHelper.setFaceOpreateListener(mOnFaceOprateListener);
			}
			if (isVisibilityFace) {
				isVisibilityFace = false;
				mAddLayout.setVisibility(View.GONE);
				mAddFaceToolView.setVisibility(View.GONE);
			} else {
				isVisibilityFace = true;
				isVisibilityYan = false;
				// The keyboard is hidden before the panel is shown so the two do not stack; a
				// second tap on the same button only hides the panel and does not reopen the
				// keyboard.
				hideInputManager(this);
				mAddLayout.setVisibility(View.VISIBLE);
				mAddFaceToolView.setVisibility(View.VISIBLE);
				mAddYanToolView.setVisibility(View.GONE);
			}
			break;
		case R.id.yan_view:
			if (mYanHelper == null) {
				mYanHelper = new SelectYanHelper(this, mAddYanToolView);
				mYanHelper.setFaceOpreateListener(mOnFaceOprateListener);
			}
			if (isVisibilityYan) {
				isVisibilityYan = false;
				mAddLayout.setVisibility(View.GONE);
				mAddYanToolView.setVisibility(View.GONE);
			} else {
				isVisibilityYan = true;
				isVisibilityFace = false;
				hideInputManager(this);
				mAddLayout.setVisibility(View.VISIBLE);
				mAddYanToolView.setVisibility(View.VISIBLE);
				mAddFaceToolView.setVisibility(View.GONE);
			}
			break;
		case R.id.back: {
		    // Only a screen launched with a position returns a result. The extras are "context"
		    // (the last message's text, or "" for a non-text body), "date" (its time), "position"
		    // and "chat_username". With no last message it goes back without setting a result.
		    if (mPosition > -1) {
                EMMessage emMessage = conversation.getLastMessage();
                if (emMessage == null) {
                    onBackPressed();
                    break;
                }
                // A last message without a text body is handed back as empty text.
                TextMessageBody lastTxtBody = emMessage.getBody() instanceof TextMessageBody ? (TextMessageBody) emMessage.getBody() : new TextMessageBody("");
                Intent intent = new Intent();
                intent.putExtra("context", lastTxtBody.getMessage());
                intent.putExtra("date", emMessage.getMsgTime());
                intent.putExtra("position", mPosition);
                intent.putExtra("chat_username", toChatUsername);
                setResult(RESULT_OK, intent);
            }
            onBackPressed();
        }
			break;
		default:
			break;
		}
	}

	/**
	 * Any exception is swallowed, including the one thrown when getCurrentFocus returns null
	 * because no view has focus.
	 */
	public void hideInputManager(Context context) {
		try {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}

	}

	@Override
	public void onRefresh() {
        listView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the back button's result logic. A repeat count of 0 limits this to the first
		// event of a held key. After finish, super.onKeyDown still runs with the same event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mPosition > -1) {
                EMMessage emMessage = conversation.getLastMessage();
                if (emMessage == null) {
                    finish();
                    return super.onKeyDown(keyCode, event);
                }
                TextMessageBody lastTxtBody = emMessage.getBody() instanceof TextMessageBody ? (TextMessageBody) emMessage.getBody() : new TextMessageBody("");
                Intent intent = new Intent();
                intent.putExtra("context", lastTxtBody.getMessage());
                intent.putExtra("date", emMessage.getMsgTime());
                intent.putExtra("position", mPosition);
                intent.putExtra("chat_username", toChatUsername);
                setResult(RESULT_OK, intent);
            }
            finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onListViewCreation() {
		adapter = new MessageAdapter(this, toChatUsername, toChatAvatar,toSpecialMark);
		// 显示消息
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new ListScrollListener());
		adapter.refreshSelectLast();

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideKeyboard() {
		// Skipped when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN, and also when no
		// view has focus, since a window token is needed to hide the keyboard.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Example: with 5 messages in memory and 100 in total, both 5 < 100 and 5 < 20 hold, so 20
	 * more are loaded starting from the id of the first message in memory. With 20 or more in
	 * memory, nothing is loaded. With none in memory, msgId stays null.
	 */
	protected void onConversationInit() {
		// 获取当前conversation对象
        conversation = EMChatManager.getInstance().getConversationByType(toChatUsername, EMConversation.EMConversationType.Chat);

		// 把此会话的未读数置为0
		conversation.markAllMessagesAsRead();
		// 已加载的消息少于一页时，从数据库多加载一些
		final List<EMMessage> msgs = conversation.getAllMessages();
		int msgCount = msgs != null ? msgs.size() : 0;
		if (msgCount < conversation.getAllMsgCount() && msgCount < pagesize) {
			String msgId = null;
			if (msgs != null && msgs.size() > 0) {
				msgId = msgs.get(0).getMsgId();
			}

			conversation.loadMoreMsgFromDB(msgId, pagesize);
		}
	}

	/**
	 * Tool face to get onFaceOprateListener
	 */
	SelectFaceHelper.OnFaceOprateListener mOnFaceOprateListener = new SelectFaceHelper.OnFaceOprateListener() {

		@Override
		public void onFaceSelected(SpannableString spanEmojiStr) {
			if (spanEmojiStr != null) {
				mEditTextContent.append(spanEmojiStr);
			}
		}

		/**
		 * 删除表情或文字
		 */
		@Override
		public void onFaceDeleted() {
			// Example: for "hi[smile]" with the cursor at 9, text2 is "]", so indices 2 to 9 are
			// deleted and "hi" remains. For "ab" with the cursor at 1, text2 is "ab", so only
			// index 0 is removed. A cursor at 0 deletes nothing.
			int selection = mEditTextContent.getSelectionStart();

			String text = mEditTextContent.getText().toString();
			if (selection > 0) {
				// substring runs from the character before the cursor to the end of the text, so
				// it equals "]" only when the cursor is at the end and the last character is "]".
				// In that case, if the text holds a "[", everything from the last "[" up to the cursor
				// is removed as one emoji token; otherwise one character before the cursor is removed.
				String text2 = text.substring(selection - 1);
				if ("]".equals(text2) && text.contains("[")) {
					int start = text.lastIndexOf("[");
					int end = selection;
					mEditTextContent.getText().delete(start, end);
					return;
				}
				mEditTextContent.getText().delete(selection - 1, selection);
			}
		}

	};

	/**
	 * listview滑动监听listener
	 *
	 */
	private class ListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	public ListView getListView() {
		return listView;
	}

	private class MyConnectionListener implements EMConnectionListener {
		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (error == -1023 || error == -1014) {
					} else if (!NetUtils.hasNetwork(ChatActivity.this)) {
					} else {

					}
				}

			});
		}

	}

	/****************************** 接收消息 ****************************************/
	/**
	 * 接收消息事件监听
	 */
	private EMEventListener emEventListener = new EMEventListener() {
		// Every new-message event refreshes the list, whoever sent the message. The notification
		// is built only when MethodUtil.isAppOnForeground reports the app as not in the
		// foreground.
		public void onEvent(EMNotifierEvent event) {
			switch (event.getEvent()) {
			case EventNewMessage:
				//获取到message
				adapter.refreshSelectLast();

				EMMessage message = (EMMessage) event.getData();
				TextMessageBody txtBody = message.getBody() instanceof TextMessageBody ? (TextMessageBody) message.getBody() : new TextMessageBody("");
				// 应用不在前台时发通知
				if (!MethodUtil.isAppOnForeground(mContext)) {
					String fromChatNickname = "";
					String fromChatAvatar = "";
					// If reading either attribute throws, the values not yet read stay "", so the
					// notification can show an empty title.
					try {
						fromChatNickname = message.getStringAttribute("fromChatNickname");
						fromChatAvatar = message.getStringAttribute("fromChatAvatar");
					} catch (EaseMobException e) {
						e.printStackTrace();
					}

					NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
					Intent intent = new Intent(mContext, ChatActivity.class);
					intent.putExtra("chat_username", message.getFrom());
					intent.putExtra("chat_nickname", fromChatNickname);
					intent.putExtra("chat_avatar", fromChatAvatar);
					// Tapping the notification reopens this activity for the sender. NEW_TASK is
					// needed because the intent starts from a notification, and CLEAR_TOP removes
					// activities above an existing ChatActivity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose
					// extras are overwritten by the latest sender.
					PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentTitle(fromChatNickname)
							.setContentText(txtBody.getMessage())
							.setContentIntent(pendingIntent)
							.setWhen(System.currentTimeMillis())
							.setPriority(Notification.PRIORITY_DEFAULT)
							.setOngoing(false)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setSmallIcon(R.drawable.app_launcher);
					Notification notification = mBuilder.build();
					// Assigning the flags replaces whatever flags the builder set, leaving only
					// FLAG_AUTO_CANCEL, so the notification disappears when tapped.
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					// The fixed id 2 makes each new notification replace the previous one instead
					// of stacking.
					mNotifyMgr.notify(2, notification);
				}
				break;
			case EventOfflineMessage:
				//获取离线消息
				List<EMMessage> offlineMsgs = (List<EMMessage>) event.getData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 取消之前registerEventListener
		conversation.markAllMessagesAsRead();
		EMChatManager.getInstance().unregisterEventListener(emEventListener);
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
	}
}
