/*
 * View drawing a rounded gray track and, over it, a bar whose width is the progress out of 100.
 */
package com.rendavan.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆角进度条：灰色圆角底条上画出进度（0-100）部分
 */
public class RoundCornerProgressBar extends View
{
	private static final float MAX = 100f;
	private float mProgress;
	private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public RoundCornerProgressBar(Context context)
	{
		this(context, null);
	}

	public RoundCornerProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mBackgroundPaint.setColor(Color.parseColor("#E0E0E0"));
		mProgressPaint.setColor(Color.parseColor("#F57C00"));
	}

	public void setProgress(float progress)
	{
		// Out-of-range values are clamped to 0-100.
		mProgress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	public void setProgressColor(int color)
	{
		mProgressPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// A radius of half the height makes both ends fully round.
		float radius = getHeight() / 2f;
		// One RectF is reused across draws so onDraw allocates nothing.
		mRect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(mRect, radius, radius, mBackgroundPaint);
		if (mProgress > 0)
		{
			// The bar is at least as wide as it is tall so small progress still draws a full
			// circle: width 400, height 20, progress 2 gives 8, raised to 20.
			mRect.right = Math.max(getHeight(), getWidth() * mProgress / MAX);
			canvas.drawRoundRect(mRect, radius, radius, mProgressPaint);
		}
	}
}
