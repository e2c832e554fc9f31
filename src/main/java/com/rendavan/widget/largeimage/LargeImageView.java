/*
 * Image view whose setImage decodes a stream on the calling thread, always closes the stream, and
 * hands the bitmap to the main thread for display.
 */
package com.rendavan.widget.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * 帖子详情中的大图：setImage可在后台线程调用，解码后在主线程显示
 */
public class LargeImageView extends ImageView
{
	public LargeImageView(Context context)
	{
		this(context, null);
	}

	public LargeImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImage(InputStream is)
	{
		if (is == null)
		{
			return;
		}
		final Bitmap bitmap;
		try
		{
			bitmap = BitmapFactory.decodeStream(is);
		} finally
		{
			// The stream is closed even if decoding throws; a failure to close is ignored.
			try
			{
				is.close();
			} catch (IOException e)
			{
			}
		}
		// An undecodable stream leaves the current image unchanged.
		if (bitmap == null)
		{
			return;
		}
		// Posting to the main looper keeps the view change on the UI thread when setImage runs
		// elsewhere.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				setImageBitmap(bitmap);
			}
		});
	}
}
