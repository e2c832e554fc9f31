/*
 * Clips an ImageView's drawing to the circle inscribed in its bounds. onSizeChanged rebuilds the
 * circle path for each new size, and onDraw clips the canvas to that path around the normal image
 * drawing.
 */
package com.rendavan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片只在视图内切的圆中绘制
 */
public class CircularImageView extends ImageView
{
	private final Path mClipPath = new Path();

	public CircularImageView(Context context)
	{
		this(context, null);
	}

	public CircularImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mClipPath.reset();
		// The radius is half the shorter side, so a 100×60 view draws a circle of radius 30
		// centered at (50, 30).
		mClipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Saving and then restoring to this count keeps the clip from affecting anything drawn
		// after the image.
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
