/*
 * Builds a community search screen with a column of category labels and a pager of
 * SearchThemeFragment pages, one page per label in the same order. initView seeds the "all" page
 * (type -2) and then requests the categories. The response appends one page per category and, for
 * a logged-in user, the followed page myTheme (type -1) last, then builds a label for each entry.
 * The search button and an emptied search box both act on the current page, and the last index
 * counts as myTheme only when a user is logged in.
 */
package com.rendavan.activity.daily;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendavan.adapter.HomePagerAdapter;
import com.rendavan.entity.FindTabEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.MyEditText;
import com.rendavan.widget.NoScrollViewPage;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页（搜索社区）
 */
@SuppressLint("NewApi")
public class SearchThemeActivity extends FragmentActivity implements View.OnClickListener {

	private MyEditText searchEdit;
	private NoScrollViewPage viewPager;
	private HomePagerAdapter mHomePagerAdapter;
	private View myTab, allTab;
	private SearchThemeFragment myTheme, allTheme;
	private List<Fragment> fragments;
	/**
	 * Kept index-aligned with fragments: entry 0 is the "all" entry added in initView, and every
	 * later entry is added together with its page, so label i selects pager item i.
	 */
	private List<FindTabEntity> findTabEntities = new ArrayList<FindTabEntity>();
	private int textSize;
	private Context mContext;
	private LinearLayout themesTypeLayout;
	/**
	 * Height in pixels of each category label, read from resources before the request is sent.
	 */
	private int themeTypeH;
	/**
	 * Fetches categories asynchronously; on an error or an unsuccessful response only the "all"
	 * page exists and no labels are built at all, not even for the seeded entry.
	 */
	private Runnable themeTypes = new Runnable() {

		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/GetThemeType", new ResultCallback<ResponseObject<List<FindTabEntity>>>() {

						@Override
						public void onError(Request request, Exception e) {}

						@Override
						public void onResponse( ResponseObject<List<FindTabEntity>> response) {
							if (response != null) {
								if (response.getResponse().isSuccess()) {
									for (int i = 0; i < response.getResponse().getResult().size(); i++) {
										findTabEntities.add(response.getResponse().getResult().get(i));
										SearchThemeFragment f = new SearchThemeFragment(response.getResponse().getResult().get(i).getId());
										fragments.add(f);
									}
									// The followed page is appended after every category, so its
									// index is fragments.size() - 1, which the text watcher and
									// onClick use to spot it.
									if (MethodUtil.user != null) {
										FindTabEntity myTabUtil = new FindTabEntity();
										myTabUtil.setTitle("我的熊窝");
										findTabEntities.add(myTabUtil);
										fragments.add(myTheme);
									}
									// The pager is told about the new pages before labels exist,
									// so any label tapped later already has a page at its index.
									mHomePagerAdapter.notifyDataSetChanged();
									// Labels are built for every entry including the seeded one;
									// with two categories and a logged-in user there are four
									// labels tagged 0 to 3.
									for (int i = 0; i < findTabEntities.size(); i++) {
										TextView themeTypeView = new TextView(mContext);
										themeTypeView.setText(findTabEntities.get(i).getTitle());
										themeTypeView.setTextSize(14.0f);
										themeTypeView.setHeight(themeTypeH);
										themeTypeView.setGravity(Gravity.CENTER);
										// Only the first label starts white, matching the pager's
										// initial item 0.
										if (i == 0) {
											themeTypeView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.white));
										} else {
											themeTypeView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.card_list_line_color));
										}
										themeTypeView.setTag(i);
										themeTypeView.setTextColor(ContextCompat.getColor(mContext, R.color.text_black));
										themeTypeView.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// The tapped label turns white, the pager moves to
												// the index in its tag, and every other child is
												// greyed, so exactly one label stays highlighted.
												v.setBackgroundColor(ContextCompat.getColor(mContext,R.color.white));
												int position = (Integer) v.getTag();
												viewPager.setCurrentItem(position);
												for (int i = 0; i < themesTypeLayout.getChildCount(); i++) {
													if (i != position) {
														themesTypeLayout.getChildAt(i).setBackgroundColor(ContextCompat.getColor(mContext,R.color.card_list_line_color));
													}

												}
											}
										});
										themesTypeLayout.addView(themeTypeView);
									}

								}
							}
						}
					});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_theme_layout);
		mContext = this;
		initView();
	}

	private void initView() {
		// Dimensions come back as floats in pixels and are truncated to whole pixels.
		textSize = (int) getResources().getDimension(R.dimen.post_card_text_size);
		themeTypeH = (int) getResources().getDimension(R.dimen.theme_type_h);
		themesTypeLayout = (LinearLayout) findViewById(R.id.theme_type_layout);
		findViewById(R.id.menu).setOnClickListener(this);
		FindTabEntity allTabUtil = new FindTabEntity();
		allTabUtil.setTitle("全部熊窝");
		findTabEntities.add(allTabUtil);
		fragments = new ArrayList<Fragment>();
		// Both special pages are created up front; allTheme becomes page 0 at once, while myTheme
		// joins fragments only if a user is logged in when the categories arrive.
		myTheme = new SearchThemeFragment(-1);
		allTheme = new SearchThemeFragment(-2);
		fragments.add(allTheme);
		findViewById(R.id.function).setOnClickListener(this);

		searchEdit = (MyEditText) findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Clearing the box reloads the current page's unfiltered list through its
				// themeRun; when a user is logged in and the pager is on the last index, myTheme
				// is reloaded directly.
				String searchText = arg0.toString();
				if (searchText.length() == 0) {
					if ((viewPager.getCurrentItem() == fragments.size() - 1) && MethodUtil.user != null) {
						if (viewPager.getCurrentItem() == fragments.size() - 1) {
							if (MethodUtil.user != null) {
								myTheme.getThemeRun().run();
							} else {
								return;
							}
						}
					} else {
						((SearchThemeFragment) fragments.get(viewPager.getCurrentItem())).getThemeRun().run();
					}
				}
				searchEdit.setClearIconVisible(searchText.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void afterTextChanged(Editable arg0) {}
		});

		// The pager is created after the watcher is attached; the watcher only reads viewPager
		// once the text changes.
		viewPager = (NoScrollViewPage) findViewById(R.id.theme_pager);
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(mHomePagerAdapter);

		// Runs on the calling thread, but the request inside is asynchronous, so labels and
		// category pages appear later.
		themeTypes.run();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu:
			onBackPressed();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.function:
			// Blank input is ignored; otherwise the untrimmed text goes to the current page, and
			// with a logged-in user on the last index that page is myTheme.
			if (!"".equals(searchEdit.getText().toString().trim())) {
				if (MethodUtil.user == null) {
					((SearchThemeFragment) fragments.get(viewPager.getCurrentItem())).setKey(searchEdit.getText().toString());
				} else if (viewPager.getCurrentItem() != fragments.size() - 1) {
					((SearchThemeFragment) fragments.get(viewPager.getCurrentItem())).setKey(searchEdit.getText().toString());
				} else {
					myTheme.setKey(searchEdit.getText().toString());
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity with the same slide animation as the menu button, and
		// returning true stops the default back handling.
		boolean takeEffect = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			takeEffect = true;
		} else {
			takeEffect = super.onKeyDown(keyCode, event);
		}

		return takeEffect;
	}
}
