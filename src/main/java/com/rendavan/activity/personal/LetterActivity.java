/*
 * Lists the user's chat conversations, newest first, and reacts to incoming messages. onCreate
 * runs init, which registers the chat event listener and binds the list, header and adapter, then
 * initList, which rebuilds the shared letters list from every stored conversation and sorts it. A
 * new-message event posts a delayed IN_CHAT message, and the handler then rebuilds the list and
 * refreshes the adapter. When the app is in the background, the event also posts a notification
 * that opens ChatActivity. Tapping a row opens ChatActivity for a result, and onActivityResult
 * writes the returned text and time back into the matching letter and re-sorts.
 */
package com.rendavan.activity.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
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

import com.rendavan.entity.PrivateLetter;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CircularImageView;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewHolder")
public class LetterActivity extends Activity implements View.OnClickListener,
		PulltoRefreshListener, AbsListView.OnScrollListener {

	private AuthorAdapter adapter;

	private Context mContext;

	private String mPageName = "LetterActivity";

	private HeaderView mHeaderView = null;

	private LoadingListView listView;

	private Scroller mScroller = null;

	private List<PrivateLetter> letters = new ArrayList<PrivateLetter>();

	/**
	 * Maps a letter id, as a string, to the adapter position where getView last bound it.
	 */
	private Map<String, Integer> mapLetter = new HashMap<String, Integer>();

	private final int IN_CHAT = 1;

	/**
	 * A Handler built with no Looper binds to the thread that creates the activity, so the list
	 * rebuild and notifyDataSetChanged run on that thread rather than on the thread that delivers
	 * the chat event.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case IN_CHAT:
				
				initList();
				adapter.notifyDataSetChanged();

				break;
			default:
				break;
			}

		}
	};
	private EMEventListener mLetterEventListener = new EMEventListener() {

		@Override
		public void onEvent(EMNotifierEvent event) {
			switch (event.getEvent()) {
			case EventNewMessage:
				// Each new message schedules its own rebuild 500 ms later, so a burst of messages
				// causes one rebuild per message.
				mHandler.sendEmptyMessageDelayed(IN_CHAT, 500);

				// The notification is built only when the app is not in the foreground; in the
				// foreground, only the list refresh happens.
				if(!MethodUtil.isAppOnForeground(mContext)){
					
					// The event data is an EMMessage. A body other than TextMessageBody is shown
					// as empty text.
					EMMessage message = (EMMessage) event.getData();
					
					/* 获取message内容 */
					TextMessageBody txtBody = message.getBody() instanceof TextMessageBody ? (TextMessageBody) message
							.getBody() : new TextMessageBody("");
					
					// Missing sender attributes throw EaseMobException, so both values start empty
					// and stay empty if the lookup fails.
					String nickName = "";
					String avatar = "";

					try {
						nickName = message
								.getStringAttribute("fromChatNickname");
						avatar = message.getStringAttribute("fromChatAvatar");
					} catch (EaseMobException e) {
						e.printStackTrace();
					}

					/* 通知栏 */
					// 创建通知栏管理工具
					NotificationManager notificationManager = (NotificationManager) mContext
							.getSystemService(mContext.NOTIFICATION_SERVICE);
					// 实例化通知栏构造器
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							mContext);

					Intent i = new Intent(mContext, ChatActivity.class);
					i.putExtra("chat_username", message.getFrom());
					i.putExtra("chat_nickname", nickName);
					i.putExtra("chat_avatar", avatar);
					// With CLEAR_TOP, an existing ChatActivity in the task is reused, and any
					// activities above it are removed.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
					// PendingIntent, whose extras are replaced by the latest sender's.
					PendingIntent pendingIntent = PendingIntent.getActivity(
							mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

					mBuilder.setContentTitle(nickName).setContentText(
							txtBody.getMessage());
					mBuilder.setContentIntent(pendingIntent)
							.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
							.setOngoing(false).setDefaults(Notification.DEFAULT_VIBRATE)
							.setSmallIcon(R.drawable.app_launcher);

					Notification n = mBuilder.build();
					// Assigning flags replaces any flags the builder set with auto-cancel alone,
					// so a tap dismisses the notification. The fixed id 2 used below makes each
					// new notification replace the previous one.
					n.flags = Notification.FLAG_AUTO_CANCEL;
					/* 执行通知栏的逻辑 */
					notificationManager.notify(2, n);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_follow_author_layout);

		init();

		initList();
	}

	/**
	 * Rebuilds letters from every stored conversation. Each key must parse as an int, or
	 * Integer.valueOf throws. Each conversation needs a last message; one without a text body shows as empty text.
	 */
	private void initList() {

		Hashtable<String, EMConversation> conversationHashtable = EMChatManager
				.getInstance().getAllConversations();

		Iterator<String> iterator = conversationHashtable.keySet().iterator();

		// The list is cleared before refilling, so the repeated calls from the handler never
		// duplicate rows.
		letters.clear();

		while (iterator.hasNext()) {
			String key = iterator.next();
			EMConversation conversation = conversationHashtable.get(key);

			PrivateLetter letter = new PrivateLetter();

			letter.setId(Integer.valueOf(key));
			letter.setLastLetter(conversation.getLastMessage().getBody() instanceof TextMessageBody ? ((TextMessageBody) conversation
					.getLastMessage().getBody()).getMessage() : "");
			letter.setDate(conversation.getLastMessage().getMsgTime());
			String from = conversation.getLastMessage().getFrom();
			
			String avatar = "";
			String nickName = "";
			String specialMark = "";

			// A conversation key equal to the sender means the last message was received, so the
			// "from" attributes describe the other party. Otherwise the local user sent it, and
			// the "to" attributes do. Any attribute that fails to load stays empty.
			if (key.equals(from)) {
				try {
					avatar = conversation.getLastMessage().getStringAttribute(
							"fromChatAvatar");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}

				try {
					nickName = conversation.getLastMessage().getStringAttribute(
							"fromChatNickname");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				
				try {
					specialMark = conversation.getLastMessage().getStringAttribute(
							"fromSpecialMark");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			} else {
				try {
					avatar = conversation.getLastMessage().getStringAttribute(
							"toChatAvatar");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}

				try {
					nickName = conversation.getLastMessage().getStringAttribute(
							"toChatNickname");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				
				try {
					specialMark = conversation.getLastMessage().getStringAttribute(
							"toSpecialMark");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}

			letter.setNickName(nickName);
			letter.setAvatar(avatar);
			letter.setUnRead(conversation.getUnreadMsgCount());
			letter.setSpecialMark(specialMark);

			letters.add(letter);
		}
		sortLetters();

	}

	/**
	 * Sorts letters in place by date, descending. For example, dates 1000 and 3000 give rhs - lhs
	 * = 2000 > 0, so the compare returns 1 and the 3000 letter comes first.
	 */
	private void sortLetters() {

		// Lists with zero or one letter are already ordered.
		if (letters.size() > 1) {
			Collections.sort(letters, new Comparator<PrivateLetter>() {

				// newest first
				@Override
				public int compare(PrivateLetter lhs, PrivateLetter rhs) {
					// Only the sign of the long difference is returned. Casting the difference to
					// int could change its sign; for example, a difference of 2^32 would become 0.
					long diff = rhs.getDate() - lhs.getDate();
					return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
				}
			});
		}
	}

	/**
	 * mContext must be set before the listener is registered, because the listener uses it. The
	 * header is added before setAdapter, which older ListView versions require.
	 */
	private void init() {
		mContext = this;
		
		EMChatManager.getInstance().registerEventListener(mLetterEventListener);
		
		TextView headerName = (TextView) findViewById(R.id.rendavan_header_name);
		headerName.setText("社区私信");

		findViewById(R.id.back).setOnClickListener(this);

		listView = (LoadingListView) findViewById(R.id.author_listview);
		listView.setDividerHeight(0);

		adapter = new AuthorAdapter();

		// 为listview加入headerview
		initHeaderView(this);

		listView.setAdapter(adapter);
	}

	/**
	 * getCount and getView read the outer letters list directly, not privateLetters, so any change
	 * to letters must be followed by notifyDataSetChanged.
	 */
	private class AuthorAdapter extends BaseAdapter {

		private List<PrivateLetter> privateLetters;

		@Override
		public int getCount() {
			return letters.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the letter at that position.
			return position;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		/**
		 * Converts a data position to a child index under the header. For example, with one header
		 * and first visible position 3, data position 5 maps to child 5 - (3 - 1) = 3. The row
		 * must be on screen; otherwise getChildAt returns null.
		 */
		public void updateItem(int position) {
			PrivateLetter letter = letters.get(position);

			View childItem = listView.getChildAt(position
					- (listView.getFirstVisiblePosition() - listView
							.getHeaderViewsCount()));

			childItem.findViewById(R.id.un_read_img).setVisibility(View.GONE);

			TextView contextView = (TextView) childItem
					.findViewById(R.id.letter_context);
			SpannableString spannableString = ParseEmojiMsgUtil
					.getExpressionString(mContext, letter.getLastLetter(), "",
							"",0);

			contextView.setText(spannableString);

			TextView dateView = (TextView) childItem
					.findViewById(R.id.letter_date);

			long date = letter.getDate();

			if (date != 0) {
				dateView.setText(MethodUtil.getLetterTime(date));
			}

		}

		/**
		 * Inflates a row and caches its views in a LetterView tag, or reuses a recycled row's tag,
		 * then fills it from letters.get(position).
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			LetterView uView = null;

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.my_letter_child, null);

				uView = new LetterView();

				uView.letter_img = (CircularImageView) convertView
						.findViewById(R.id.letter_img);
				uView.letter_name = (TextView) convertView
						.findViewById(R.id.letter_name);

				uView.letter_context = (TextView) convertView
						.findViewById(R.id.letter_context);
				uView.letter_date = (TextView) convertView
						.findViewById(R.id.letter_date);
				uView.un_read = convertView.findViewById(R.id.un_read_img);
				uView.vip_view = (ImageView) convertView
						.findViewById(R.id.vip_img);

				convertView.setTag(uView);

			} else {
				uView = (LetterView) convertView.getTag();
			}

			final PrivateLetter letter = letters.get(position);

			// An avatar value without "http:" is treated as a file name and appended to the image
			// base URL; for example, "a.jpg" becomes the base URL plus "a.jpg". Otherwise it is
			// used as given.
			if (letter.getAvatar() != null) {
				
				String avatarUrl;
				if(letter.getAvatar().indexOf("http:")<0){
					avatarUrl = "http://app.images.example/am-v30/" + letter.getAvatar();
				}else{
					avatarUrl = letter.getAvatar();
				}
				

				MethodUtil.setImgBitmap(uView.letter_img,
						avatarUrl, R.drawable.user_test);
			}
			
			// The VIP icon shows for any special mark other than empty or "0".
			if (!TextUtils.isEmpty(letter.getSpecialMark()) && !letter.getSpecialMark().equals("0")) {
				uView.vip_view.setVisibility(View.VISIBLE);
			}else{
				uView.vip_view.setVisibility(View.GONE);
			}

			if (letter.getUnRead() > 0) {
				uView.un_read.setVisibility(View.VISIBLE);
			} else {
				uView.un_read.setVisibility(View.GONE);
			}

			uView.letter_name.setText(letter.getNickName());

			SpannableString spannableString = ParseEmojiMsgUtil
					.getExpressionString(mContext, letter.getLastLetter(), "",
							"",0);

			uView.letter_context.setText(spannableString);

			long date = letter.getDate();

			// A date of 0 means there is no time, so the date text is left untouched.
			if (date != 0) {
				uView.letter_date.setText(MethodUtil.getLetterTime(date));
			}

			// The position is recorded each time a row is bound, so it reflects the latest bind
			// for that id.
			mapLetter.put(letter.getId() + "", position);

			// The click clears the unread count and marker locally, then starts ChatActivity with
			// request code 1, which onActivityResult handles.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(mContext, ChatActivity.class);
					intent.putExtra("chat_username", letter.getId() + "");
					intent.putExtra("chat_nickname", letter.getNickName());
					intent.putExtra("chat_avatar", letter.getAvatar());
					intent.putExtra("special_mark", letter.getSpecialMark());
					intent.putExtra("position", position);

					letter.setUnRead(0);

					v.findViewById(R.id.un_read_img).setVisibility(View.GONE);

					((Activity) mContext).startActivityForResult(intent, 1);
				}
			});

			return convertView;
		}

		public List<PrivateLetter> getPrivateLetters() {
			return privateLetters;
		}

		public void setPrivateLetters(List<PrivateLetter> privateLetters) {
			this.privateLetters = privateLetters;
		}

		/**
		 * Holds one row's views so getView skips repeated findViewById calls on recycled rows.
		 */
		private class LetterView {

			private CircularImageView letter_img;
			private TextView letter_name;
			private TextView letter_context;
			private TextView letter_date;
			private View un_read;
			private ImageView vip_view;

		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Creates the pull header and a decelerating Scroller, hands both to the LoadingListView, and
	 * registers this activity for its refresh callbacks and scroll events.
	 */
	private void initHeaderView(final Context context) {

		mHeaderView = new HeaderView(context);
		listView.addHeaderView(mHeaderView);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		listView.setmScroller(mScroller);
		listView.setmHeaderView(mHeaderView);
		listView.setListener(this);
		listView.setOnScrollListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page start here pairs with the page end in onPause under the same mPageName, for
		// both analytics SDKs.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, mPageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Fires onLoadMore once scrolling stops with the last list item, header included in the
		// count, visible.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			onLoadMore();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.back:
			onBackPressed();
			break;

		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Position is -1 when the extra is absent. The list may have been rebuilt and sorted
				// while the chat was open, so the row is found by the chat's user name.
				int position = data.getIntExtra("position", -1);
				String context = data.getStringExtra("context");
				long date = data.getLongExtra("date", 0);

				if (position >= 0) {

					// Every letter whose id string equals the returned user name takes the new
					// text and time; if none match, nothing changes. The list is then re-sorted,
					// because the new time can move the row.
					for (PrivateLetter letter : letters) {
						if ((letter.getId() + "").equals(data.getStringExtra("chat_username"))) {
							letter.setLastLetter(context);
							letter.setDate(date);
						}
					}

					sortLetters();

					adapter.notifyDataSetChanged();
				}

				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the listener from posting rebuilds or notifications for this
		// destroyed activity.
		EMChatManager.getInstance().unregisterEventListener(mLetterEventListener);
		// Broadcasts the "rendavan_im_status" action on exit.
		Intent mIntent = new Intent("rendavan_im_status");
		mContext.sendBroadcast(mIntent);
	}
}
