/*
 * Immutable holder for one bitmap, read inside this package through getBitmap.
 */
package com.rendavan.widget.subscaleview;

import android.graphics.Bitmap;

/**
 * SubsamplingScaleImageView要显示的图片
 */
public final class ImageSource
{
	private final Bitmap bitmap;

	private ImageSource(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public static ImageSource bitmap(Bitmap bitmap)
	{
		// Rejecting null here means getBitmap never returns null.
		if (bitmap == null)
		{
			throw new NullPointerException("Bitmap must not be null");
		}
		return new ImageSource(bitmap);
	}

	Bitmap getBitmap()
	{
		return bitmap;
	}
}
