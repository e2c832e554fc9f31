/*
 * List adapter for a private chat with one user. It reads that conversation's messages from
 * EMChatManager on every call, so counts and items always follow the current list. Rows use one of
 * two layouts by message direction, show a time label after a gap of more than five minutes, and
 * show a sending or failed status on sent rows. refreshSelectLast sends outgoing messages still in
 * CREATE status, redraws and scrolls to the end; send callbacks redraw through a main-thread
 * Handler. The context must be a ChatActivity.
 */
package com.rendavan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.rendavan.activity.personal.ChatActivity;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 私信聊天记录：显示和对方的会话中的消息；刷新时发送会话中还没有发出的消息
 */
public class MessageAdapter extends BaseAdapter {
	private static final int TYPE_RECEIVED = 0;
	private static final int TYPE_SENT = 1;
	// 和上一条相隔超过5分钟时显示时间
	private static final long TIME_GAP = 5 * 60 * 1000;

	private Context mContext;
	private String toChatAvatar;
	private String toSpecialMark;
	private EMConversation conversation;
	/**
	 * Bound to the main looper, so refresh can be called from any thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public MessageAdapter(Context context, String username, String avatar, String specialMark) {
		this.mContext = context;
		this.toChatAvatar = avatar;
		this.toSpecialMark = specialMark;
		this.conversation = EMChatManager.getInstance().getConversation(username);
	}

	/**
	 * 发出未发送的消息，刷新列表并滚到最后一条
	 */
	public void refreshSelectLast() {
		// A copy is iterated so that changes to the conversation's list during the loop cannot
		// disturb it.
		for (EMMessage message : new ArrayList<EMMessage>(conversation.getAllMessages())) {
			// Only outgoing messages still in CREATE are sent; sendMessage sets them to INPROGRESS
			// first, so a second refresh does not send them again.
			if (message.direct == EMMessage.Direct.SEND && message.status == EMMessage.Status.CREATE) {
				sendMessage(message);
			}
		}
		notifyDataSetChanged();
		ListView listView = ((ChatActivity) mContext).getListView();
		// getCount on the ListView covers all its rows, so this selects the last row.
		listView.setSelection(listView.getCount() - 1);
	}

	private void sendMessage(EMMessage message) {
		message.status = EMMessage.Status.INPROGRESS;
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				// Both outcomes redraw so the status label changes from sending to hidden or
				// failed.
				refresh();
			}

			@Override
			public void onError(int code, String error) {
				refresh();
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	// 回调可能不在主线程
	private void refresh() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return conversation.getAllMessages().size();
	}

	@Override
	public EMMessage getItem(int position) {
		return conversation.getAllMessages().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With two view types a convertView is only reused for rows of the same direction, so a
		// sent row is never bound into the received layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).direct == EMMessage.Direct.SEND ? TYPE_SENT : TYPE_RECEIVED;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EMMessage message = getItem(position);
		boolean sent = getItemViewType(position) == TYPE_SENT;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(sent ? R.layout.chat_row_sent : R.layout.chat_row_received,
					parent, false);
		}
		TextView timeView = (TextView) convertView.findViewById(R.id.chat_time);
		List<EMMessage> messages = conversation.getAllMessages();
		// The first row always shows its time; otherwise the time is compared with the previous
		// message, so times 0 and 360000 ms, six minutes apart, exceed the 300000 ms gap and the
		// second row shows its time.
		if (position == 0 || message.getMsgTime() - messages.get(position - 1).getMsgTime() > TIME_GAP) {
			timeView.setText(MethodUtil.getLetterTime(message.getMsgTime()));
			timeView.setVisibility(View.VISIBLE);
		} else {
			timeView.setVisibility(View.GONE);
		}
		TextView contentView = (TextView) convertView.findViewById(R.id.chat_content);
		// The body text goes through ParseEmojiMsgUtil before display.
		contentView.setText(ParseEmojiMsgUtil.getExpressionString(mContext, message.getBody().getMessage(), "", "", 0));

		String avatar = toChatAvatar;
		String specialMark = toSpecialMark;
		if (sent) {
			// Sent rows show the logged-in user's avatar and mark instead of the other party's.
			avatar = MethodUtil.user != null ? MethodUtil.user.getAvatar() : null;
			specialMark = MethodUtil.user != null ? MethodUtil.user.getSpecialMark() : null;
			TextView statusView = (TextView) convertView.findViewById(R.id.chat_status);
			if (message.status == EMMessage.Status.FAIL) {
				statusView.setText("发送失败");
				statusView.setVisibility(View.VISIBLE);
			} else if (message.status != EMMessage.Status.SUCCESS) {
				statusView.setText("发送中");
				statusView.setVisibility(View.VISIBLE);
			} else {
				statusView.setVisibility(View.GONE);
			}
		}
		MethodUtil.setImgBitmap((ImageView) convertView.findViewById(R.id.chat_avatar), avatar, R.drawable.user_test);
		// An empty or "0" special mark hides the VIP badge, the same rule as on the author page.
		convertView.findViewById(R.id.chat_vip).setVisibility(
				TextUtils.isEmpty(specialMark) || "0".equals(specialMark) ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
