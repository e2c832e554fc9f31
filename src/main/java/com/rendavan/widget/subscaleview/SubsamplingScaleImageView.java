/*
 * Shows one drawable through a Matrix that this view owns. Pinch, double-tap and drag gestures
 * change mMatrix, and every change passes through applyMatrix, which clamps the pan and hands the
 * matrix to ImageView. fitView resets the matrix to fit the whole image and runs on each new
 * drawable and each size change. The exception is a setScaleAndCenter call made before layout:
 * onSizeChanged replays it once instead. Zoom stays between the fit scale and mMaxScale.
 */
package com.rendavan.widget.subscaleview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片视图：双指缩放，双击放大到setDoubleTapZoomScale的比例或还原，单击交给OnClickListener
 */
public class SubsamplingScaleImageView extends ImageView
{
	/** 图片大于视图时不能拖出边缘，小于视图时居中 */
	private static final int PAN_LIMIT_INSIDE = 1;

	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	/**
	 * Upper zoom bound. zoomTo raises it to the fit scale when it is smaller, so the whole image
	 * can always be shown.
	 */
	private float mMaxScale = 2f;
	private int mMinimumTileDpi = -1;
	private float mDoubleTapZoomScale = 1f;
	private int mPanLimit = PAN_LIMIT_INSIDE;
	private boolean mPanEnabled = true;
	private boolean mZoomEnabled = true;
	/** 视图还没有尺寸时，setScaleAndCenter的参数先保存在这里 */
	private float mPendingScale;
	private PointF mPendingCenter;

	public SubsamplingScaleImageView(Context context)
	{
		this(context, null);
	}

	public SubsamplingScaleImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				if (mZoomEnabled)
				{
					// Each pinch step multiplies the current scale by the detector's factor around
					// the fingers' focus, so zoomTo's clamp applies to every step.
					zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				}
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (mZoomEnabled)
				{
					// The 0.9 margin picks the case. With a double-tap scale of 2, any scale below
					// 1.8 zooms to 2 around the tapped point, and 1.8 or more goes back to the fit
					// view.
					if (getScale() < mDoubleTapZoomScale * 0.9f)
					{
						zoomTo(mDoubleTapZoomScale, e.getX(), e.getY());
					} else
					{
						fitView();
					}
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// Skipped during a pinch so two fingers don't pan and zoom at once. The distances
				// are the previous minus the current position, hence the negation to follow the
				// finger.
				if (mPanEnabled && !mScaleDetector.isInProgress())
				{
					mMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
	}

	/**
	 * 放大到图片的一个像素占屏幕上dpi像素为止，决定最大缩放比例
	 */
	public void setMinimumDpi(int dpi)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float averageDpi = (metrics.xdpi + metrics.ydpi) / 2;
		// Example: 320 dpi on both axes with dpi 160 gives a maximum scale of 2.
		mMaxScale = averageDpi / dpi;
	}

	/**
	 * 整张图直接显示，不分块，所以只记录下来
	 */
	public void setMinimumTileDpi(int minimumTileDpi)
	{
		mMinimumTileDpi = minimumTileDpi;
	}

	public void setDoubleTapZoomScale(float doubleTapZoomScale)
	{
		mDoubleTapZoomScale = doubleTapZoomScale;
	}

	public void setPanLimit(int panLimit)
	{
		mPanLimit = panLimit;
	}

	public void setPanEnabled(boolean panEnabled)
	{
		mPanEnabled = panEnabled;
	}

	public void setZoomEnabled(boolean zoomEnabled)
	{
		mZoomEnabled = zoomEnabled;
	}

	public void setImage(ImageSource imageSource)
	{
		setImageBitmap(imageSource.getBitmap());
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		fitView();
	}

	/**
	 * 按scale缩放，并使图片上的点center位于视图中心（再受拖动范围限制）
	 */
	public void setScaleAndCenter(float scale, PointF center)
	{
		// Before layout the size is zero, so the request is stored and onSizeChanged applies it.
		if (getWidth() == 0 || getHeight() == 0)
		{
			mPendingScale = scale;
			mPendingCenter = center;
			return;
		}
		mMatrix.reset();
		mMatrix.postScale(scale, scale);
		// Puts the image point center at the view's middle. A 400×300 view at scale 2 with center
		// (100, 50) gets a translation of (0, 50), which applyMatrix may shift further.
		mMatrix.postTranslate(getWidth() / 2f - center.x * scale, getHeight() / 2f - center.y * scale);
		applyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPendingCenter != null)
		{
			PointF center = mPendingCenter;
			// Cleared before the call so the stored request runs once; later size changes refit
			// instead.
			mPendingCenter = null;
			setScaleAndCenter(mPendingScale, center);
		} else
		{
			fitView();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The scale detector is fed first so isInProgress is current when onScroll runs. Returning
		// true keeps the rest of the gesture coming here.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private float getScale()
	{
		mMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private float getMinScale()
	{
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
		{
			return 1f;
		}
		return Math.min(getWidth() * 1f / d.getIntrinsicWidth(), getHeight() * 1f / d.getIntrinsicHeight());
	}

	private void zoomTo(float scale, float focusX, float focusY)
	{
		// Example: fit scale 0.5, maximum 2, current 0.5 and a request of 3 give a target of 2.
		// The matrix is then scaled by 4 around the focus point, which stays put on screen.
		float target = Math.max(getMinScale(), Math.min(Math.max(mMaxScale, getMinScale()), scale));
		float factor = target / getScale();
		mMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/**
	 * 整张图适应视图并居中
	 */
	private void fitView()
	{
		Drawable d = getDrawable();
		// setImageDrawable可能在构造完成之前被调用
		if (mMatrix == null || d == null || getWidth() == 0)
		{
			return;
		}
		float scale = getMinScale();
		mMatrix.reset();
		mMatrix.postScale(scale, scale);
		// Example: an 800×400 image in a 400×300 view gives scale min(0.5, 0.75) = 0.5, a 400×200
		// result and a translation of (0, 50).
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
		applyMatrix();
	}

	private void applyMatrix()
	{
		Drawable d = getDrawable();
		// Any other pan limit leaves the matrix unclamped.
		if (d != null && mPanLimit == PAN_LIMIT_INSIDE)
		{
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(rect);
			mMatrix.postTranslate(limit(rect.left, rect.right, getWidth()), limit(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	/**
	 * 一个方向上需要的移动距离：图片比视图小则居中，否则不露出边缘
	 */
	private static float limit(float start, float end, int size)
	{
		if (end - start <= size)
		{
			// Example for size 400: a span from 50 to 250 moves by 50 and sits at 100 to 300.
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0)
		{
			// An 800-wide span starting at 30 moves by -30 so its left edge meets the view's.
			return -start;
		}
		if (end < size)
		{
			// A span from -500 to 300 moves by 100 so its right edge reaches 400.
			return size - end;
		}
		return 0;
	}
}
