/*
 * Stacks an image view and a border view, both filling this layout, and passes image setting and
 * cropping straight to the image view. The border view is added second, so it draws over the
 * image, and both children get the same horizontal padding so their crop areas line up.
 */
package com.rendavan.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class CutImageLayout extends RelativeLayout
{
	private CutImageView mCutImageView;
	private CutImageBorderView mCutImageBorderView;
	private int mHorizontalPadding = 30;

	public CutImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// this padding is between the edge of the whole layout and the
		// CutImageView
		
		mCutImageView = new CutImageView(context);

		mCutImageBorderView = new CutImageBorderView(context);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		this.addView(mCutImageView, lp);
		this.addView(mCutImageBorderView, lp);
		
		

		DisplayMetrics dm = new DisplayMetrics();
		// The context must be an Activity; the cast throws ClassCastException for any other
		// Context.
		WindowManager manager = ((Activity) context).getWindowManager();
		Display display = manager.getDefaultDisplay();
		display.getMetrics(dm);
		int width = dm.widthPixels;

		// Padding is forced to 0 here, so both children below receive 0.
		mHorizontalPadding = 0;

		mCutImageView.setHorizontalPadding(mHorizontalPadding);
		mCutImageBorderView.setmHorizontalPadding(mHorizontalPadding);
	}

	/**
	 * set the image to be clipped as drawable
	 */
	public void setImageDrawable(Drawable drawable)
	{
		mCutImageView.setImageDrawable(drawable);
	}
	
	public void setImageBitmap(Bitmap bitmap) {
		mCutImageView.setImageBitmap(bitmap);
	}

	/**
	 * Returns whatever bitmap the image view cuts from its current state.
	 */
	public Bitmap clip()
	{
		return mCutImageView.clip();
	}
}
