/*
 * Full-screen swipe viewer. The launching intent supplies either a list of image addresses or a
 * serialized list of contributions, plus a starting index. An inner FragmentStatePagerAdapter
 * turns each entry into an ImageDetailFragment. A text indicator shows the page as "current/total"
 * and is updated on every page change. The current page is saved with the instance state and, on
 * recreation, takes the place of the intent's index.
 */
package com.rendavan.activity.brooderbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.rendavan.entity.ContributeEntity;
import com.rendavan.home.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图查看：图片地址（image_urls）或投稿（contributes），从 image_index 开始
 */
public class ImagePagerActivity extends FragmentActivity {
	/**
	 * The index is zero-based and the indicator shows it plus one, so index 2 of 5 reads "3/5".
	 */
	public static final String EXTRA_IMAGE_INDEX = "image_index";

	public static final String EXTRA_IMAGE_URLS = "image_urls";

	private static final String STATE_POSITION = "STATE_POSITION";

	private ViewPager mPager;
	private TextView indicator;
	private int pagerPosition;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager_layout);

		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		List<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
		// The "contributes" key has no constant; when this list is present the adapter uses it and
		// ignores image_urls.
		List<ContributeEntity> contributes = (ArrayList<ContributeEntity>) getIntent().getSerializableExtra("contributes");

		mPager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		final ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls, contributes);
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				indicator.setText((arg0 + 1) + "/" + mAdapter.getCount());
			}
		});
		// The saved position must override the intent index, or a rotation would jump back to the
		// page first opened.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		// onPageSelected is only dispatched when the page changes, so a start index of 0 would
		// otherwise leave the indicator unset; for example, index 0 of 4 shows "1/4".
		indicator.setText((pagerPosition + 1) + "/" + mAdapter.getCount());
		mPager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same animation as when an image is tapped in ImageDetailFragment.
		overridePendingTransition(R.anim.img_out, R.anim.img_in);
	}

	/**
	 * FragmentStatePagerAdapter keeps only nearby pages alive and saves the state of the fragments
	 * it destroys, which keeps memory bounded for long image lists.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		private List<String> fileList;

		// 投稿
		private List<ContributeEntity> contributeList;

		public ImagePagerAdapter(FragmentManager fm, List<String> fileList, List<ContributeEntity> contributeList) {
			super(fm);
			this.fileList = fileList;
			this.contributeList = contributeList;
		}

		@Override
		public int getCount() {
			// Contributions win whenever the list is non-null, even when it is empty; an empty
			// list gives a count of 0 and image_urls is not read.
			if (contributeList != null) {
				return contributeList.size();
			}
			// With neither list the count is 0.
			return fileList == null ? 0 : fileList.size();
		}

		@Override
		public Fragment getItem(int position) {
			if (contributeList != null) {
				return ImageDetailFragment.newInstance(contributeList.get(position));
			}
			return ImageDetailFragment.newInstance(fileList.get(position));
		}
	}
}
