/*
 * Flow layout that places visible children left to right with their margins and starts a new row
 * when the next child would overflow the inner width. onMeasure and onLayout run the same wrapping
 * pass, so their rules must stay matched or children land outside the measured size.
 */
package com.rendavan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 标签布局：子视图从左到右排列，一行放不下时换到下一行
 */
public class PredicateLayout extends LinearLayout
{
	public PredicateLayout(Context context)
	{
		this(context, null);
	}

	public PredicateLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With an UNSPECIFIED width there is no limit, so everything stays on one row and the
		// widest x becomes the measured width.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0, y = 0, lineHeight = 0, maxRight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childW = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childH = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// x > 0 keeps a child wider than the row on the current empty row instead of leaving
			// an empty row above it. With inner width 300 and children 120, 120, 100, the third
			// sees 240 + 100 > 300 and moves down by the first row's height.
			if (bounded && x > 0 && x + childW > width)
			{
				x = 0;
				y += lineHeight;
				lineHeight = 0;
			}
			x += childW;
			maxRight = Math.max(maxRight, x);
			lineHeight = Math.max(lineHeight, childH);
		}
		int measuredW = bounded ? MeasureSpec.getSize(widthMeasureSpec) : maxRight + getPaddingLeft() + getPaddingRight();
		// The last row's height is added here because rows only reach y when wrapping.
		int measuredH = y + lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(measuredW, widthMeasureSpec), resolveSize(measuredH, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childW = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childH = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// Here wrapping always applies, against the width actually given in layout.
			if (x > 0 && x + childW > width)
			{
				x = 0;
				y += lineHeight;
				lineHeight = 0;
			}
			int left = getPaddingLeft() + x + lp.leftMargin;
			int top = getPaddingTop() + y + lp.topMargin;
			// Child bounds exclude margins; margins only shift the position and advance x.
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childW;
			lineHeight = Math.max(lineHeight, childH);
		}
	}
}
