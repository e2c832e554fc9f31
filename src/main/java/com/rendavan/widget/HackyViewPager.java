/*
 * ViewPager whose intercept step swallows the IllegalArgumentException the superclass may throw,
 * so a child's multi-touch gesture does not crash the pager.
 */
package com.rendavan.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片浏览用的ViewPager：子视图缩放手势引起的越界触点异常被忽略
 */
public class HackyViewPager extends ViewPager
{
	public HackyViewPager(Context context)
	{
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		try
		{
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e)
		{
			// Not intercepting leaves the event with the child.
			return false;
		}
	}
}
