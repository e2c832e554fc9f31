/*
 * Builds a 3-column grid of text emoticons inside a given container, plus a last delete cell, and
 * reports taps through the same listener type as the emoji panel. Emoticons are delivered as plain
 * SpannableStrings with no spans.
 */
package com.rendavan.widget.emoji;

import android.content.Context;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 颜文字面板：在toolView中放一个颜文字表格，最后一格为删除；和表情面板用同一个监听
 */
public class SelectYanHelper
{
	private static final String[] YAN = { "(^_^)", "(>_<)", "(T_T)", "(=^・^=)", "(*^▽^*)", "(¬_¬)", "(o^^o)", "(￣▽￣)" };
	private static final String DELETE = "删除";
	private final Context mContext;
	private SelectFaceHelper.OnFaceOprateListener mOnFaceOprateListener;

	public SelectYanHelper(Context context, View toolView)
	{
		mContext = context;
		SelectFaceHelper.addPanel(context, toolView, 3, new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				// The extra position holds the delete label.
				return YAN.length + 1;
			}

			@Override
			public Object getItem(int position)
			{
				// getView reads its text through getItem, so the last cell shows DELETE.
				return position < YAN.length ? YAN[position] : DELETE;
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView textView = convertView != null ? (TextView) convertView : new TextView(mContext);
				textView.setGravity(Gravity.CENTER);
				textView.setText((String) getItem(position));
				return textView;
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
				if (position < YAN.length)
				{
					mOnFaceOprateListener.onFaceSelected(new SpannableString(YAN[position]));
				} else
				{
					mOnFaceOprateListener.onFaceDeleted();
				}
			}
		});
	}

	public void setFaceOpreateListener(SelectFaceHelper.OnFaceOprateListener listener)
	{
		mOnFaceOprateListener = listener;
	}
}
