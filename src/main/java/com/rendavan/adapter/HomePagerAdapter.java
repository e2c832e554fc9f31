/*
 * Supplies a ViewPager with fragments from a list given at construction, in list order, one page
 * per entry.
 */
package com.rendavan.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class HomePagerAdapter extends FragmentPagerAdapter{
	
	private List<Fragment> page_fragment;

	public HomePagerAdapter(FragmentManager fm,List<Fragment> page_fragment) {
		super(fm);
		this.page_fragment = page_fragment;
	}

	@Override
	public Fragment getItem(int index) {
		return page_fragment.get(index);
	}

	@Override
	public int getCount() {
		// A null list gives no pages instead of failing.
		return page_fragment!= null ? page_fragment.size() : 0;
	}
	
}
