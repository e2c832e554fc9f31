/*
 * Shows an image under a fixed square frame centered in the view, lets the user drag it with one
 * or more fingers and pinch to zoom, and returns the framed pixels from clip(). Every change goes
 * through the shared mMatrix: touch and scale callbacks post a change, then fitFrame pushes the
 * image back so it still covers the frame and applies the matrix. resetMatrix rebuilds the
 * fit-and-center state whenever the drawable, the padding or the view size changes.
 */
package com.rendavan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 待裁剪的图片：可拖动、双指缩放，图片始终盖满中间的正方形裁剪框；clip()返回框内的图片
 */
public class CutImageView extends ImageView
{
	private int mHorizontalPadding;
	/**
	 * Maps drawable coordinates to view coordinates; it is only edited with post* calls, so each
	 * change is applied after the existing scale and offset.
	 */
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mLastX, mLastY;
	private int mLastPointerCount;

	public CutImageView(Context context)
	{
		this(context, null);
	}

	public CutImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// Scaling about the gesture focus keeps the point under the fingers still;
				// fitFrame then undoes any zoom-out that would leave part of the frame uncovered.
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				fitFrame();
				return true;
			}
		});
	}

	public void setHorizontalPadding(int horizontalPadding)
	{
		mHorizontalPadding = horizontalPadding;
		resetMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	/**
	 * 裁剪框内的图片
	 */
	public Bitmap clip()
	{
		// Renders the whole view at its current size, then cuts out the frame; a 1080x1500 view
		// with padding 40 yields a 1000x1000 crop at (40, 250).
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		RectF frame = getFrame();
		return Bitmap.createBitmap(bitmap, (int) frame.left, (int) frame.top, (int) frame.width(), (int) frame.height());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mScaleDetector.onTouchEvent(event);
		// Uses the centroid of all pointers, so a two-finger drag moves the image by the fingers'
		// average motion.
		float x = 0, y = 0;
		int count = event.getPointerCount();
		for (int i = 0; i < count; i++)
		{
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		// Adding or lifting a finger makes the centroid jump, so the reference point is reset and
		// the next move starts from a zero offset.
		if (count != mLastPointerCount)
		{
			mLastX = x;
			mLastY = y;
			mLastPointerCount = count;
		}
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			fitFrame();
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Zero never equals a real pointer count, so the next gesture's first event resets the
			// reference point.
			mLastPointerCount = 0;
			break;
		default:
			break;
		}
		return true;
	}

	private RectF getFrame()
	{
		int w = getWidth(), h = getHeight();
		// The side is the width minus both paddings, capped by the height: width 1080, padding 40,
		// height 1500 gives side 1000, left 40, top 250.
		int side = Math.min(w - 2 * mHorizontalPadding, h);
		float left = (w - side) / 2, top = (h - side) / 2;
		return new RectF(left, top, left + side, top + side);
	}

	/**
	 * 图片缩放到刚好盖满裁剪框并居中
	 */
	private void resetMatrix()
	{
		Drawable d = getDrawable();
		// setImageDrawable可能在构造完成之前被调用
		if (mMatrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
		{
			return;
		}
		RectF frame = getFrame();
		// The larger ratio makes the image cover the frame in both directions: a 500x400 drawable
		// in a 1000 frame scales by 2.5 to 1250x1000.
		float scale = Math.max(frame.width() / d.getIntrinsicWidth(), frame.height() / d.getIntrinsicHeight());
		mMatrix.reset();
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
		setImageMatrix(mMatrix);
	}

	/**
	 * 限制缩放和移动，使图片不露出裁剪框
	 */
	private void fitFrame()
	{
		Drawable d = getDrawable();
		if (d == null)
		{
			return;
		}
		RectF frame = getFrame();
		RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(image);
		// mapRect gives the image's on-screen bounds; if either side is smaller than the frame,
		// scaling about the frame center grows it back to cover, and the bounds are recomputed for
		// the shift below.
		if (image.width() < frame.width() || image.height() < frame.height())
		{
			float scale = Math.max(frame.width() / image.width(), frame.height() / image.height());
			mMatrix.postScale(scale, scale, frame.centerX(), frame.centerY());
			image.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(image);
		}
		// Each axis is pulled just far enough that no frame edge is left uncovered; since the
		// image is now at least frame size, only one edge per axis can be inside it.
		float dx = 0, dy = 0;
		if (image.left > frame.left)
			dx = frame.left - image.left;
		else if (image.right < frame.right)
			dx = frame.right - image.right;
		if (image.top > frame.top)
			dy = frame.top - image.top;
		else if (image.bottom < frame.bottom)
			dy = frame.bottom - image.bottom;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
