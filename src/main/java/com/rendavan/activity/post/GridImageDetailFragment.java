/*
 * Shows one local image file as a zoomable page, loaded through Universal Image Loader into a
 * subsampling scale view and fitted to screen width. newInstance puts the path in the arguments
 * and onCreate reads it back. onCreateView sets up the view, measures the screen width and wires a
 * tap that slides the host activity's top and bottom bars in or out. onActivityCreated then starts
 * the load, and the listener shows the progress bar until the load ends, placing and scaling the
 * bitmap on success.
 */
package com.rendavan.activity.post;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;

import com.rendavan.home.activity.R;
import com.rendavan.widget.subscaleview.ImageSource;
import com.rendavan.widget.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GridImageDetailFragment extends Fragment {
	private String mImageUrl;
	private SubsamplingScaleImageView mImageView;
	private int mWidth;
	private ProgressBar progressBar;

	/**
	 * The path goes into the arguments bundle under "url" so a fragment re-created by the
	 * framework gets it back in onCreate.
	 */
	public static GridImageDetailFragment newInstance(String imageUrl) {
		final GridImageDetailFragment f = new GridImageDetailFragment();

		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.grid_image_detail_fragment, container, false);
		mImageView = (SubsamplingScaleImageView) v.findViewById(R.id.image);
		mImageView.setMinimumDpi(50);
		mImageView.setMinimumTileDpi(500);
		mImageView.setDoubleTapZoomScale(1f);
		mImageView.setPanLimit(1);
		mImageView.setPanEnabled(true);
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Screen width in pixels, read later by the listener as the target width when scaling the
		// loaded bitmap.
		mWidth = metric.widthPixels;
		mImageView.setZoomEnabled(true);
		// Both bars live in the host activity's layout, not in this fragment's view, so the
		// context is cast to Activity and searched directly.
		final View mTopLayout = ((Activity) getContext()).findViewById(R.id.top_layout);
		final View mBottomLayout = ((Activity) getContext()).findViewById(R.id.bottom_layout);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Offsets are fractions of each bar's own height, each over 200 ms: the top bar
				// moves between 0 and -1 (above its place), the bottom bar between 0 and +1 (below
				// it).
				TranslateAnimation hiddenTopAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
				hiddenTopAction.setDuration(200);
				TranslateAnimation showTopAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
				showTopAction.setDuration(200);

				TranslateAnimation showBottomAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
				showBottomAction.setDuration(200);
				TranslateAnimation hiddenBottomAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
				hiddenBottomAction.setDuration(200);
				// The top bar's visibility alone picks the branch, and the bottom bar is set to
				// match it.
				if (mTopLayout.getVisibility() == View.VISIBLE) {
					mTopLayout.setAnimation(hiddenTopAction);
					mTopLayout.setVisibility(View.GONE);


					mBottomLayout.setAnimation(hiddenBottomAction);
					mBottomLayout.setVisibility(View.GONE);
				} else {
					mTopLayout.setAnimation(showTopAction);
					mTopLayout.setVisibility(View.VISIBLE);

					mBottomLayout.setAnimation(showBottomAction);
					mBottomLayout.setVisibility(View.VISIBLE);
				}

			}
		});
		progressBar = (ProgressBar) v.findViewById(R.id.loading);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Solid text_black colour while loading, show_none_img on failure, caching in memory and
		// on disk, 2-byte RGB_565 pixels, and ImageScaleType.NONE so the bitmap is not scaled down
		// before the zoom view gets it.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.text_black)
				.showImageOnFail(R.drawable.show_none_img)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.NONE)
				.build();
		ImageLoader.getInstance().displayImage("file:///" + mImageUrl, mImageView, options,
				new AnimateFirstDisplayListener());

	}

	/**
	 * A new listener is built on each onActivityCreated call, so displayedImages only remembers
	 * URIs completed through that one instance.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);

				imageView.setImageBitmap(null);
				imageView.setImage(ImageSource.bitmap(loadedImage));
				// Scale is screen width over bitmap width: a 1080 px screen and a 2160 px wide
				// image give 0.5, so the image spans the screen width.
				imageView.setScaleAndCenter(mWidth * 1.0f / (loadedImage.getWidth() * 1.0f),
						new PointF(0f, 0f));
				// The 500 ms fade runs only the first time this listener completes a given URI.
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}

			}
			// The bar is hidden whether or not a bitmap arrived.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// Failure and cancellation also end the progress display, so the bar never stays up
			// after a load ends.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			super.onLoadingCancelled(imageUri, view);
			progressBar.setVisibility(View.GONE);
		}
	}
}
