/*
 * Feeds a FragmentPagerAdapter from a caller-supplied fragment list, indexing pages by position
 * and reporting zero pages when the list is null.
 */
package com.rendavan.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.List;

public class HomePagerAdapter1 extends FragmentPagerAdapter {

	private List<Fragment> page_fragment; 

	public HomePagerAdapter1(FragmentManager fm,
			List<Fragment> page_fragment) {
		super(fm);
		this.page_fragment=page_fragment;
	}

	@Override
	public Fragment getItem(int position) {
		Log.v("lfj", "arg0 = "+position);
		// An index outside the list throws here; getCount bounds the positions requested.
		return page_fragment.get(position);
	}

	@Override
	public int getCount() {
		return page_fragment != null ? page_fragment.size(): 0;
	}

}
