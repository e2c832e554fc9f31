/*
 * Draws a crop overlay: a centered square framed with a white stroke, with a dim shade over
 * everything outside it. The square's side is the view width minus the horizontal padding on both
 * sides, capped at the view height. Setting the padding redraws the view.
 */
package com.rendavan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 裁剪框：居中的正方形边框，框外加半透明遮罩；框的大小和CutImageView的裁剪区域一致
 */
public class CutImageBorderView extends View
{
	private int mHorizontalPadding;
	private final Paint mShadePaint = new Paint();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CutImageBorderView(Context context)
	{
		this(context, null);
	}

	public CutImageBorderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mShadePaint.setColor(Color.parseColor("#aa000000"));
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		// A 2 dp stroke, converted to pixels using the screen density.
		mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setmHorizontalPadding(int horizontalPadding)
	{
		mHorizontalPadding = horizontalPadding;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		// Example: a 1080×1920 view with padding 40 gives side 1000, left 40 and top 460.
		int side = Math.min(w - 2 * mHorizontalPadding, h);
		int left = (w - side) / 2, top = (h - side) / 2;
		// Four rectangles (above, below, left and right of the square) cover the outside without
		// overlapping, so the shade stays even.
		canvas.drawRect(0, 0, w, top, mShadePaint);
		canvas.drawRect(0, top + side, w, h, mShadePaint);
		canvas.drawRect(0, top, left, top + side, mShadePaint);
		canvas.drawRect(left + side, top, w, top + side, mShadePaint);
		// The border uses a stroke paint, so only the outline is drawn and the square's inside
		// stays clear.
		canvas.drawRect(left, top, left + side, top + side, mBorderPaint);
	}
}
