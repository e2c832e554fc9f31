/*
 * Fragment for the Daily tab. Its view is inflated once and kept; the header is titled and the
 * back button is hidden. Five entries open different activities through one click handler.
 * onResume and onPause report page start and end to MobclickAgent and TCAgent.
 */
package com.rendavan.activity.daily;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendavan.activity.column.BrainHoleActivity;
import com.rendavan.activity.column.CampaignActivity;
import com.rendavan.activity.column.RendavanClassActivity;
import com.rendavan.home.activity.R;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * 日常：任务、热议及各专栏的入口
 */
public class DailyActivity extends Fragment implements View.OnClickListener {

	/**
	 * Cached across onCreateView calls, so the layout and listeners are built once per fragment
	 * instance.
	 */
	private View view;
	private String mPageName = "DailyActivity";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without a parent; later calls skip inflation and return the cached
		// view.
		if (view == null && inflater != null) {
			view = inflater.inflate(R.layout.daily_layout, null);
			initView();
		}
		return view;
	}

	private void initView() {
		view.findViewById(R.id.back).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.rendavan_header_name)).setText("日常");
		view.findViewById(R.id.daily_task).setOnClickListener(this);
		view.findViewById(R.id.daily_hot_card).setOnClickListener(this);
		view.findViewById(R.id.daily_brain_hole).setOnClickListener(this);
		view.findViewById(R.id.daily_campaign).setOnClickListener(this);
		view.findViewById(R.id.daily_class).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The target class is chosen by the clicked id, and a single startActivity call below
		// launches it.
		Class<?> target;
		switch (v.getId()) {
		case R.id.daily_task:
			target = TaskActivity.class;
			break;
		case R.id.daily_hot_card:
			target = MoreHotCardActivity.class;
			break;
		case R.id.daily_brain_hole:
			target = BrainHoleActivity.class;
			break;
		case R.id.daily_campaign:
			target = CampaignActivity.class;
			break;
		case R.id.daily_class:
			target = RendavanClassActivity.class;
			break;
		default:
			// Unknown ids return before any intent is built, so only the five entries start an
			// activity.
			return;
		}
		startActivity(new Intent(getActivity(), target));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only page start and end are reported here; there is no MobclickAgent.onResume call as in
		// the activities.
		MobclickAgent.onPageStart(mPageName);
		TCAgent.onPageStart(getContext(), mPageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		TCAgent.onPageEnd(getContext(), mPageName);
	}
}
