/*
 * Hosts the card and task collection fragments in a pager that does not swipe, with two tab
 * headers. Clicking a tab recolors its label and underline and switches the page. The task tab
 * also asks its fragment to load data on every click. The header back button acts like the system
 * back button.
 */
package com.rendavan.activity.personal;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.rendavan.adapter.HomePagerAdapter;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.NoScrollViewPage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * @see 我的收藏
 * @name MyCollectionActivity
 */
@SuppressLint("NewApi")
public class MyCollectionActivity extends FragmentActivity implements View.OnClickListener{
	private View  taskView,cardView,taskLine,cardLine;
	private NoScrollViewPage viewPager;
	private MyCollectionTaskFragment taskFragment;
	private TextView taskText,cardText;
	private List<Fragment> fragments;
	private HomePagerAdapter mHomePagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collection_layout);
		((TextView)findViewById(R.id.rendavan_header_name)).setText("我的收藏");
		findViewById(R.id.back).setOnClickListener(this);
		initView();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The card tab maps to page 0 because initView adds the card fragment first; these indices
		// must match the list order.
		case R.id.card:
			MethodUtil.setGray(taskText, taskLine,this);
			MethodUtil.setYellow(cardText, cardLine, this);
			viewPager.setCurrentItem(0);
			break;
		case R.id.task:
			MethodUtil.setYellow(taskText, taskLine, this);
			MethodUtil.setGray(cardText, cardLine, this);
			// Task data is requested again on each click, before page 1 is shown.
			taskFragment.getData();
			viewPager.setCurrentItem(1);
			break;
		case R.id.back:
			this.onBackPressed();
		default:  
			break;
		}
	}
	/**
	 * @see 初始化页面
	 */
	private void initView(){
		// The task fragment is kept in a field so onClick can call getData on it.
		taskFragment = new MyCollectionTaskFragment();
		taskView = findViewById(R.id.task);
		cardView = findViewById(R.id.card);
		taskText = (TextView)findViewById(R.id.task_text);
		taskLine = findViewById(R.id.task_line);
		cardText = (TextView)findViewById(R.id.card_text);
		cardLine = findViewById(R.id.card_line);
		taskView.setOnClickListener(this);
		cardView.setOnClickListener(this);
		fragments = new ArrayList<Fragment>();
		fragments.add(new MyCollectionCardFragment());
		fragments.add(taskFragment);
		viewPager = (NoScrollViewPage) findViewById(R.id.my_collection_page);
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(mHomePagerAdapter);
	}
    @Override
	protected void onResume() {
		super.onResume();
		// Session analytics are paired between onResume and onPause.
		MobclickAgent.onResume(this);
	}
    @Override
	protected void onPause() {
	    super.onPause();
		MobclickAgent.onPause(this);
	}
}
