/*
 * Backs the system message list with a selection mode. When canSelect is on, each row shows a
 * check box, and tapping the row toggles that message in deleteMessages, which the caller reads in
 * order to delete. toggle and setSelectAllChecked keep the rows, the shared select-all CheckBox
 * and deleteMessages in step. clickItem and isAll decide whether rows show their own check state
 * or the select-all state.
 */
package com.rendavan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rendavan.entity.SystemMessageEntity;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表；管理时每条前显示勾选框，选中的消息在getDeleteMessages中，和"全选"框同步
 */
public class SystemMessageAdapter extends BaseAdapter {
	private List<SystemMessageEntity> messages;
	// 全选时调用者会把已勾选的消息再加一次，已有的不重复加
	private List<SystemMessageEntity> deleteMessages = new ArrayList<SystemMessageEntity>() {
		@Override
		public boolean add(SystemMessageEntity message) {
			return !contains(message) && super.add(message);
		}
	};
	private Context mContext;
	private CheckBox selectAll;
	private boolean canSelect;	// 是否显示勾选框
	private boolean isAll;		// 是否全选
	private boolean clickItem = true;	// 勾选状态来自逐条点击（否则来自全选框）

	public SystemMessageAdapter(List<SystemMessageEntity> messages, Context context, CheckBox selectAll) {
		this.messages = messages;
		this.mContext = context;
		this.selectAll = selectAll;
	}

	public List<SystemMessageEntity> getMessages() {
		return messages;
	}

	public void setMessages(List<SystemMessageEntity> messages) {
		this.messages = messages;
	}

	public List<SystemMessageEntity> getDeleteMessages() {
		return deleteMessages;
	}

	public void setAll(boolean isAll) {
		this.isAll = isAll;
	}

	public void setCanSelect(boolean canSelect) {
		this.canSelect = canSelect;
	}

	public void setClickItem(boolean clickItem) {
		this.clickItem = clickItem;
	}

	/**
	 * 删除成功后复位：全选框取消，勾选列表留给调用者移除
	 */
	public void setDelInit(boolean delInit) {
		if (delInit) {
			isAll = false;
			// A copy is passed because setSelectAllChecked clears deleteMessages before adding
			// back; passing the list itself would leave it empty.
			setSelectAllChecked(false, new ArrayList<SystemMessageEntity>(deleteMessages));
		}
	}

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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.system_message_item, parent, false);
		}
		final SystemMessageEntity message = messages.get(position);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.system_message_check);
		((TextView) convertView.findViewById(R.id.system_message_title)).setText(message.getTitle());
		((TextView) convertView.findViewById(R.id.system_message_content)).setText(message.getContent());
		((TextView) convertView.findViewById(R.id.system_message_time)).setText(MethodUtil.getPostTime(message.getCreateDate()));
		checkBox.setVisibility(canSelect ? View.VISIBLE : View.GONE);
		// After a row tap, each row shows its own membership; after the select-all box was used,
		// every row shows isAll.
		checkBox.setChecked(clickItem ? deleteMessages.contains(message) : isAll);
		convertView.setOnClickListener(canSelect ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(message);
			}
		} : null);
		// A non-null listener makes the view clickable and passing null does not undo that, so a
		// recycled row is reset here or it would keep taking taps when selection is off.
		convertView.setClickable(canSelect);
		return convertView;
	}

	private void toggle(SystemMessageEntity message) {
		// Works on a copy because the select-all listener triggered inside setSelectAllChecked may
		// refill or clear deleteMessages.
		List<SystemMessageEntity> selected = new ArrayList<SystemMessageEntity>(deleteMessages);
		if (selected.contains(message)) {
			selected.remove(message);
		} else {
			selected.add(message);
		}
		// Example: with 3 messages and 2 selected, tapping the third gives 3 == 3 and select-all
		// turns on; tapping a selected one then gives 2 and turns it off.
		setSelectAllChecked(selected.size() == messages.size(), selected);
		clickItem = true;
		notifyDataSetChanged();
	}

	/**
	 * 设置全选框；它的监听会全选或清空勾选列表，之后恢复为selected
	 */
	private void setSelectAllChecked(boolean checked, List<SystemMessageEntity> selected) {
		if (selectAll.isChecked() != checked) {
			selectAll.setChecked(checked);
		}
		// Whatever the listener did, deleteMessages ends up exactly equal to selected.
		deleteMessages.clear();
		deleteMessages.addAll(selected);
	}
}
