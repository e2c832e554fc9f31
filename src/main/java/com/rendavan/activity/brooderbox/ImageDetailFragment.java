/*
 * One page of the full-screen image viewer. newInstance stores an image address in the arguments
 * and onCreate reads it back. onCreateView inflates the image and a progress bar.
 * onActivityCreated starts ImageLoader, which shows the bar while loading and hides it on
 * completion, failure or cancellation. Tapping the image finishes the hosting activity with the
 * same exit animation the pager uses on back.
 */
package com.rendavan.activity.brooderbox;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rendavan.entity.ContributeEntity;
import com.rendavan.home.activity.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 大图查看的单页，点击图片关闭查看
 */
public class ImageDetailFragment extends Fragment {
	private String mImageUrl;
	private ImageView mImageView;
	private ProgressBar progressBar;

	public static ImageDetailFragment newInstance(String imageUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle args = new Bundle();
		// Keeping the address in the arguments rather than in a field lets it survive the
		// framework recreating the fragment, for example after a rotation.
		args.putString("url", imageUrl);
		f.setArguments(args);

		return f;
	}

	/**
	 * 投稿图片
	 */
	public static ImageDetailFragment newInstance(ContributeEntity contribute) {
		// Only the entity's URL is used, so a contribution and a plain address display the same
		// way.
		return newInstance(contribute.getUrl());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments the address stays null.
		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This closes the whole hosting activity, not just this page, so a tap on any page
				// leaves the viewer.
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.img_out, R.anim.img_in);
			}
		});
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// RGB_565 uses two bytes per pixel instead of four, which halves memory for large images
		// but drops transparency; a failed load shows show_none_img.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.show_none_img)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// This runs after onCreateView, so mImageView and progressBar are already set when the
		// listener callbacks use them.
		ImageLoader.getInstance().displayImage(mImageUrl, mImageView, options, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
}
