/*
 * Relative layout that infers soft keyboard show and hide from its own height changes and reports
 * them to a listener on the main thread.
 */
package com.rendavan.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 根据自身高度的变化判断软键盘的弹出和收起：同宽时高度减少超过屏幕的1/4为弹出，增加同样多为收起
 */
public class InputMethodRelativeLayout extends RelativeLayout
{
	private OnSizeChangedListener mOnSizeChangedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public InputMethodRelativeLayout(Context context)
	{
		this(context, null);
	}

	public InputMethodRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener)
	{
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// On a 1920-pixel screen the threshold is 480, so a drop from 1800 to 1000 reports shown
		// and the rise back reports hidden.
		int minChange = getResources().getDisplayMetrics().heightPixels / 4;
		// oldh 0 skips the first layout, and any width change, such as rotation, is ignored.
		if (mOnSizeChangedListener != null && oldh != 0 && w == oldw && Math.abs(h - oldh) > minChange)
		{
			final boolean shown = h < oldh;
			// 回调中会改padding，放到本次布局之后执行
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mOnSizeChangedListener.onSizeChange(shown);
				}
			});
		}
	}

	public interface OnSizeChangedListener
	{
		void onSizeChange(boolean shown);
	}
}
