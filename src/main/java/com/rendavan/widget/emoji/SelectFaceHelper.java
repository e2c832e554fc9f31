/*
 * Builds a 7-column emoji grid inside a given container, with one extra last cell showing a delete
 * icon, and reports taps to an OnFaceOprateListener. Emoji taps deliver the bracketed name already
 * turned into an image span by ParseEmojiMsgUtil; the last cell calls onFaceDeleted. addPanel is
 * shared with SelectYanHelper.
 */
package com.rendavan.widget.emoji;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.rendavan.home.activity.R;

/**
 * 表情面板：在toolView中放一个表情表格，最后一格为删除；选中或删除时通知OnFaceOprateListener
 */
public class SelectFaceHelper
{
	private final Context mContext;
	private OnFaceOprateListener mOnFaceOprateListener;

	public SelectFaceHelper(Context context, View toolView)
	{
		mContext = context;
		final int size = (int) (32 * context.getResources().getDisplayMetrics().density);
		addPanel(context, toolView, 7, new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				// One extra position for the delete cell.
				return ParseEmojiMsgUtil.EMOJI_NAMES.length + 1;
			}

			@Override
			public Object getItem(int position)
			{
				return position;
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Recycled cells are reused, and layout params are set every time so new cells
				// also get the 32 dp size.
				ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
				imageView.setImageResource(position < ParseEmojiMsgUtil.EMOJI_IMAGES.length
						? ParseEmojiMsgUtil.EMOJI_IMAGES[position] : android.R.drawable.ic_input_delete);
				return imageView;
			}
		}, new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Taps are ignored until a listener is set.
				if (mOnFaceOprateListener == null)
				{
					return;
				}
				if (position < ParseEmojiMsgUtil.EMOJI_NAMES.length)
				{
					// The span covers the whole "[name]" string, so it is inserted as one image
					// and can later be restored by convertToMsg.
					mOnFaceOprateListener.onFaceSelected(ParseEmojiMsgUtil.getExpressionString(mContext,
							"[" + ParseEmojiMsgUtil.EMOJI_NAMES[position] + "]", "", "", 0));
				} else
				{
					mOnFaceOprateListener.onFaceDeleted();
				}
			}
		});
	}

	public void setFaceOpreateListener(OnFaceOprateListener listener)
	{
		mOnFaceOprateListener = listener;
	}

	/**
	 * 把面板表格放进toolView（一个ViewGroup）
	 */
	static void addPanel(Context context, View toolView, int columns, BaseAdapter adapter,
			AdapterView.OnItemClickListener listener)
	{
		// toolView must be a ViewGroup and the inflated layout's root a GridView, or these casts
		// throw.
		ViewGroup parent = (ViewGroup) toolView;
		// Inflating with the parent but not attaching gives the grid the parent's layout params;
		// addView then attaches it once.
		GridView grid = (GridView) LayoutInflater.from(context).inflate(R.layout.emoji_panel, parent, false);
		grid.setNumColumns(columns);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(listener);
		parent.addView(grid);
	}

	public interface OnFaceOprateListener
	{
		void onFaceSelected(SpannableString spanEmojiStr);

		void onFaceDeleted();
	}
}
