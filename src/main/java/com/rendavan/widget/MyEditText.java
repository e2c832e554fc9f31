/*
 * Edit text with an optional length limit that shows a toast naming the field when input is cut,
 * and an optional clear icon at the right end that empties the text when tapped.
 */
package com.rendavan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 输入框：可限制字数（超出时提示"mTextStr不能超过N个字"），右侧可显示清除按钮
 */
public class MyEditText extends EditText
{
	private String mTextStr = "";
	private Drawable mClearDrawable;

	public MyEditText(Context context)
	{
		this(context, null);
	}

	public MyEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mClearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
		// The icon is a square 1.2 times the text size, so 40 px text gives a 48 px icon.
		int size = (int) (getTextSize() * 1.2f);
		mClearDrawable.setBounds(0, 0, size, size);
	}

	/**
	 * 名称，用在字数超出的提示里，如"帖子标题"
	 */
	public void setmTextStr(String textStr)
	{
		mTextStr = textStr;
	}

	public void setTextMaxLength(final int maxLength)
	{
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength)
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				CharSequence result = super.filter(source, start, end, dest, dstart, dend);
				if (result != null)
				{
					// LengthFilter returns null when the edit fits and a shortened or empty
					// sequence when it does not, so the toast appears only when characters were
					// dropped.
					Toast.makeText(getContext(), mTextStr + "不能超过" + maxLength + "个字", Toast.LENGTH_SHORT).show();
				}
				return result;
			}
		} });
	}

	public void setClearIconVisible(boolean visible)
	{
		Drawable[] drawables = getCompoundDrawables();
		// Keeps the other three compound drawables and swaps only the right one.
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// 点击右侧清除按钮时清空内容
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == mClearDrawable)
		{
			// The strip between total right padding and plain right padding is the right
			// drawable's column, so only taps on the icon clear the text.
			if (event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight())
			{
				setText("");
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
