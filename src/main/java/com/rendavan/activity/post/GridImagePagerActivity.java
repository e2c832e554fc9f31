/*
 * Full-screen pager over local image paths where the user marks images as selected, up to nine or,
 * in single mode, one. The path list, start page and "number" mode come from the launching intent.
 * Selection lives in the static Bimp lists: tempAllBitmap is read at the pager position, and
 * tempSelectBitmap and drr gain or lose that item and its path together. The counter and the
 * confirm label follow the selection size. Every exit returns RESULT_OK; only confirm adds a
 * select_num count.
 */
package com.rendavan.activity.post;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.ImageDetailFragment;
import com.rendavan.entity.ContributeEntity;
import com.rendavan.home.activity.R;
import com.rendavan.util.Bimp;
import com.rendavan.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that pages through images and lets the user select them.
 * 
 */
@SuppressLint("NewApi")
public class GridImagePagerActivity extends FragmentActivity implements View.OnClickListener{
	/**
	 * Intent key for the page to open first, also used to read tempAllBitmap, whose positions must
	 * line up with the path list.
	 */
	public static final String EXTRA_IMAGE_INDEX = "image_index";

	/**
	 * Intent key for the ArrayList of local image paths, one page per entry.
	 */
	public static final String EXTRA_IMAGE_URLS = "image_urls";

	private HackyViewPager mPager;
	private int pagerPosition;
	private View mTopLayout;
	private View mBottomLayout;
	private ImageView mSelectView;
	private TextView mSelectNumView;
	private TextView mSelectTextView;
	/**
	 * Page last reported by onPageSelected; select_img toggles the tempAllBitmap item at this
	 * position.
	 */
	private int index;
	/**
	 * From the "number" extra, default 0; a value of 1 limits the selection to one image.
	 */
	private int number;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_image_detail_pager);


		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		mPager = (HackyViewPager) findViewById(R.id.pager);
		mTopLayout = findViewById(R.id.top_layout);
		mBottomLayout = findViewById(R.id.bottom_layout);
		mSelectView = (ImageView) findViewById(R.id.select_img);
		mSelectNumView = (TextView) findViewById(R.id.grid_select_num);
		mSelectTextView = (TextView) findViewById(R.id.grid_select_text);
		mBottomLayout.setOnClickListener(this);
		mTopLayout.setOnClickListener(this);
		mSelectView.setOnClickListener(this);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.grid_select_layout).setOnClickListener(this);

		// The counter is shown only when something is selected, with white text on orange;
		// otherwise orange text on grid_img_top_bg. onClick repeats this refresh.
		if(Bimp.tempSelectBitmap.size()>0){
			mSelectNumView.setText("" + Bimp.tempSelectBitmap.size());
			mSelectTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
			mSelectTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.orange_2));
			mSelectNumView.setVisibility(View.VISIBLE);
		}else{
			mSelectNumView.setText("" + Bimp.tempSelectBitmap.size());
			mSelectTextView.setTextColor(ContextCompat.getColor(this, R.color.orange_2));
			mSelectTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.grid_img_top_bg));
			mSelectNumView.setVisibility(View.GONE);
		}


		List<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
		number = getIntent().getIntExtra("number",0);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				urls);
		// Tick icon for the opening page, chosen before any paging by testing whether that
		// position's tempAllBitmap item is already selected.
		if (Bimp.tempSelectBitmap.contains(Bimp.tempAllBitmap.get(pagerPosition))) {
			mSelectView.setImageResource(R.drawable.icon_data_select);
		} else {
			mSelectView.setImageResource(R.drawable.no_select_round_bg);
		}
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				index = arg0;
				if (Bimp.tempSelectBitmap.contains(Bimp.tempAllBitmap.get(arg0))) {
					mSelectView.setImageResource(R.drawable.icon_data_select);
				} else {
					mSelectView.setImageResource(R.drawable.no_select_round_bg);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// After re-creation the saved page replaces the intent's start index.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		mPager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the current page under STATE_POSITION for onCreate to restore.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back button: RESULT_OK with no data, then the img_out/img_in transition.
		case R.id.back:
			setResult(Activity.RESULT_OK);
			finish();
			overridePendingTransition(R.anim.img_out, R.anim.img_in);
			break;
		case R.id.select_img:
				// Adding checks the nine-image cap first, then single mode; either break skips the
				// counter refresh. Removing drops both the item and its path so tempSelectBitmap
				// and drr stay in step.
				if (!Bimp.tempSelectBitmap.contains(Bimp.tempAllBitmap.get(index))) {
					if (Bimp.tempSelectBitmap.size() == 9) {
						Toast.makeText(GridImagePagerActivity.this, "最多选择9张图片", Toast.LENGTH_LONG).show();
						break;
					}

					// Single mode: with one image already chosen, tapping another only shows the
					// toast.
					if(number == 1 && Bimp.tempSelectBitmap.size() == 1){
						Toast.makeText(GridImagePagerActivity.this, "只能选择一张图片", Toast.LENGTH_LONG).show();
						break;
					}
					mSelectView.setImageResource(R.drawable.icon_data_select);
					Bimp.tempSelectBitmap.add(Bimp.tempAllBitmap.get(index));
					Bimp.drr.add(Bimp.tempAllBitmap.get(index).imagePath);
				} else {
					mSelectView.setImageResource(R.drawable.no_select_round_bg);
					Bimp.tempSelectBitmap.remove(Bimp.tempAllBitmap.get(index));
					Bimp.drr.remove(Bimp.tempAllBitmap.get(index).imagePath);
				}
				// Refresh the counter and label colours for the new selection size.
				if (Bimp.tempSelectBitmap.size() > 0) {
					mSelectNumView.setText("" + Bimp.tempSelectBitmap.size());
					mSelectTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
					mSelectTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.orange_2));
					mSelectNumView.setVisibility(View.VISIBLE);
			} else {
					mSelectNumView.setText("" + Bimp.tempSelectBitmap.size());
					mSelectTextView.setTextColor(ContextCompat.getColor(this, R.color.orange_2));
					mSelectTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.grid_img_top_bg));
					mSelectNumView.setVisibility(View.GONE);
			}
			break;
		case R.id.grid_select_layout:
			// Confirm needs at least one selection; the result carries the count, e.g. select_num
			// 3 after picking three.
			if (Bimp.tempSelectBitmap.size() == 0) {
				Toast.makeText(GridImagePagerActivity.this, "请选择图片", Toast.LENGTH_LONG).show();
		   break;
			}
			Intent intent = new Intent();
			intent.putExtra("select_num", Bimp.tempSelectBitmap.size());
			setResult(Activity.RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.img_out, R.anim.img_in);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key acts like the back button and returns true to consume the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK);
			finish();
			overridePendingTransition(R.anim.img_out, R.anim.img_in);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Bundle key shared by onSaveInstanceState and onCreate.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";

	/**
	 * The main adapter that backs the ViewPager. A subclass of
	 * FragmentStatePagerAdapter as there could be a large number of items in the
	 * ViewPager and we don't want to retain them all in memory at once but
	 * create/destroy them on the fly.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Paths handed to GridImageDetailFragment; a null list counts as zero pages.
		 */
		public List<String> fileList;

		/**
		 * True switches the pager to contributeList and ImageDetailFragment pages; it starts false
		 * and the constructor sets only fileList.
		 */
		public boolean isContribute;
		/**
		 * 贡献
		 */
		public ArrayList<ContributeEntity> contributeList;

		public ImagePagerAdapter(FragmentManager fm, List<String> fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			int size;
			if (isContribute) {
				size = contributeList == null ? 0 : contributeList.size();

			} else {
				size = fileList == null ? 0 : fileList.size();
			}
			return size;
		}

		@Override
		public Fragment getItem(int position) {
			// Called for each position as it comes into range; the state adapter can drop and
			// rebuild these fragments, which get their data again through newInstance arguments.
			Fragment fragment;
			if (isContribute) {
				ContributeEntity contributeEntity = contributeList.get(position);
				fragment = ImageDetailFragment.newInstance(contributeEntity);
			} else {
				String url = fileList.get(position);
				fragment = GridImageDetailFragment.newInstance(url);
			}

			return fragment;
		}
	}
}
