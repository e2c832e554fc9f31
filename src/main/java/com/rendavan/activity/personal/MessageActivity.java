/*
 * Hosts two MessageFragment pages in a NoScrollViewPage, switched only through the two tab views.
 * The header button toggles a selection mode on page 0 by calling bbsFragment.setSelect and
 * flipping isSelect. While isSelect is false (selection mode on), back and tab clicks are ignored.
 * Outside code can reset the flag with setSelect.
 */
package com.rendavan.activity.personal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.adapter.HomePagerAdapter;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.NoScrollViewPage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MessageActivity extends FragmentActivity implements
		View.OnClickListener {
	private List<Fragment> fragments;
	private HomePagerAdapter mHomePagerAdapter;
	private TextView tv;
	private Context mContext;
	private View cardMessageLine;
	private View shoppingMessageLine;
	private NoScrollViewPage viewPager;
	private MessageFragment shoppingFragment;
	private MessageFragment bbsFragment;
	private View maskLayout;
	private TextView functionName;
	private Toast t;
	private boolean isSelect = true;
	private View shoppingMessageTab;
	private View cardMessageTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_layout);
		mContext = this;
		initView();
	}

	private void initView() {
		TextView headerName = (TextView) findViewById(R.id.rendavan_header_name);
		headerName.setText("系统消息");

		findViewById(R.id.back).setOnClickListener(this);

		findViewById(R.id.function_layout).setOnClickListener(this);
		functionName = (TextView) findViewById(R.id.function_name);
		functionName.getPaint().setFakeBoldText(true);// 加粗

		functionName.setText("管理");
		functionName.setVisibility(View.VISIBLE);

		maskLayout = findViewById(R.id.mask_layout);

		fragments = new ArrayList<Fragment>();

		// Both fragments share maskLayout. bbsFragment is added first, so page 0 is bbsFragment,
		// tied to the card tab, and page 1 is shoppingFragment.
		shoppingFragment = new MessageFragment(1,maskLayout);
		bbsFragment = new MessageFragment(2,maskLayout);

		fragments.add(bbsFragment);
		fragments.add(shoppingFragment);

		viewPager = (NoScrollViewPage) findViewById(R.id.message_page);
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(mHomePagerAdapter);

		cardMessageTab = findViewById(R.id.card);
		shoppingMessageTab = findViewById(R.id.shopping);

		cardMessageTab.setOnClickListener(this);
		shoppingMessageTab.setOnClickListener(this);

		cardMessageLine = findViewById(R.id.card_line);
		shoppingMessageLine = findViewById(R.id.shopping_line);
		
		
		// The toast and its text view are kept for the freeze message shown from the header
		// button.
		t = MethodUtil.getToast(MessageActivity.this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if(isSelect){
				onBackPressed();
			}
			break;

		case R.id.shopping:
			
			if(isSelect){
				cardMessageLine.setVisibility(View.GONE);
				shoppingMessageLine.setVisibility(View.VISIBLE);
				functionName.setVisibility(View.GONE);
				viewPager.setCurrentItem(1);
			}

			break;
		case R.id.card:
			
			if(isSelect){
				functionName.setVisibility(View.VISIBLE);
				cardMessageLine.setVisibility(View.VISIBLE);
				shoppingMessageLine.setVisibility(View.GONE);
				viewPager.setCurrentItem(0);
			}

			break;
		case R.id.function_layout:
			
			// A logged-in, frozen user gets the freeze toast, and the mode toggle is skipped.
			if(MethodUtil.user!=null){
				if(MethodUtil.isFreeze()){
					
					MethodUtil.showFreezeToast(tv,t,this);	
					
					break;
				}
			}

			// Only page 0 toggles selection. Page 1 hides the button text, but the layout stays
			// clickable, so this check is what blocks the toggle there.
			if (viewPager.getCurrentItem() != 1) {

				// The fragment receives the value before the flip: true enters selection mode, and
				// false leaves it.
				bbsFragment.setSelect(isSelect);
				
				if(isSelect){
					functionName.setText("取消");
					isSelect = false;
				}else{
					functionName.setText("管理");
					isSelect = true;
				}
				
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Changes only the flag; the header button text is not updated here.
	 */
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

}
