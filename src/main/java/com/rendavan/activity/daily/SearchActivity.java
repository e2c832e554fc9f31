/*
 * Shows a search screen that switches between a history list and one result page. Clearing the box
 * returns to history. The search button or a tapped history row shows results and passes the
 * keyword to SearchCardFragment through setKey; only the button stores it in DBManager. The
 * searchs list mirrors the stored history and is what SearchAdapter renders, so every database
 * change is followed by a matching list edit and notifyDataSetChanged. The footer label's text
 * follows whether that list is empty.
 */
package com.rendavan.activity.daily;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.adapter.HomePagerAdapter;
import com.rendavan.db.DBManager;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.MyEditText;
import com.rendavan.widget.NoScrollViewPage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页
 */
@SuppressLint({ "NewApi", "InflateParams" })
public class SearchActivity extends FragmentActivity implements View.OnClickListener {

	private MyEditText searchEdit;
	private String searchText = "";
	private LayoutInflater layoutInflater;
	private ListView list;
	private SearchAdapter adapter;
	private TextView deleteText;
	private DBManager db;
	// In-memory copy of the stored history that SearchAdapter reads directly; it is replaced by
	// db.querySearch() when the box empties and edited in place on deletes.
	private List<String> searchs = new ArrayList<String>();
	private NoScrollViewPage viewPager;
	private List<Fragment> fragments;
	// The only page in the pager; every keyword from the button or a history row is handed to it.
	private SearchCardFragment sc;
	private HomePagerAdapter mHomePagerAdapter;
	private View searchResultLayout;
	private View searchLine;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		// The database helper must exist before initView, which queries history straight away.
		db = new DBManager(this);
		mContext = this;
		initView();
	}

	private void initView() {
		layoutInflater = LayoutInflater.from(this);
		list = (ListView) findViewById(R.id.search_history_list);
		list.setDividerHeight(0);
		searchResultLayout = (View) findViewById(R.id.search_result);
		fragments = new ArrayList<Fragment>();
		sc = new SearchCardFragment();
		fragments.add(sc);
		viewPager = (NoScrollViewPage) findViewById(R.id.search_page);
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(mHomePagerAdapter);
		searchs = db.querySearch();
		adapter = new SearchAdapter();
		list.setAdapter(adapter);
		// The delete-all label lives in a list footer, so it scrolls with the history and hides
		// with the list; its click reaches onClick through the delete_all_text id.
		View downView = layoutInflater.inflate(R.layout.search_down, null);
		deleteText = (TextView) downView.findViewById(R.id.delete_all_text);
		deleteText.setOnClickListener(this);
		if (searchs.size() == 0) {
			deleteText.setText("暂无历史记录");
		} else {
			deleteText.setText("清除历史记录");
		}
		list.addFooterView(downView);

		searchEdit = (MyEditText) findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Only an emptied box goes back to history and reloads it from the database; while
				// text is present the current view is left alone, so results stay visible during
				// edits.
				searchText = arg0.toString();
				if (searchText.length() <= 0) {
					beforeSearch();
					searchs = db.querySearch();
					adapter.notifyDataSetChanged();
				}
				// This runs on every edit, so the label also catches a list that row deletes have
				// emptied.
				if (searchs.size() > 0) {
					deleteText.setText("清除历史记录");
				} else {
					deleteText.setText("暂无历史记录");
				}

				searchEdit.setClearIconVisible(arg0.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.search_layout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.search_layout:
			// Whitespace-only input does nothing; otherwise the untrimmed text is stored as one
			// row and searched, so " cat " is saved with its spaces.
			if (!"".equals(searchText.trim())) {
				ContentValues cv = new ContentValues();
				cv.put("content", searchText);
				List<ContentValues> cvs = new ArrayList<ContentValues>();
				cvs.add(cv);
				db.addSearch(cvs);
				afterSearch();
				sc.setKey(searchText);
				MethodUtil.hideInput(this, v);
			}
			break;
		case R.id.delete_all_text:
			db.deleteSearch(null);
			// The in-memory list is cleared by hand rather than re-queried, so the adapter
			// refreshes without another database read.
			searchs.clear();
			deleteText.setText("暂无历史记录");
			adapter.notifyDataSetChanged();
			break;
		default:

			break;
		}

	}

	private void beforeSearch() {
		searchResultLayout.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
	}

	private void afterSearch() {
		searchResultLayout.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
	}

	// Renders searchs using a holder kept in the view tag, so recycled rows skip findViewById;
	// item ids are always 0 and carry no meaning.
	private class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchs.size();
		}

		@Override
		public Object getItem(int position) {
			return searchs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SearchChildView tag = null;
			if (convertView == null) {
				tag = new SearchChildView();
				convertView = layoutInflater.inflate(R.layout.search_child, null);
				tag.deleteText = (TextView) convertView.findViewById(R.id.delete_text);
				tag.searchChildText = (TextView) convertView.findViewById(R.id.search_child_text);
				convertView.setTag(tag);
			} else {
				tag = (SearchChildView) convertView.getTag();
			}
			// Both listeners are attached again on every bind, so a recycled row acts on its
			// current position and keyword, not the ones it was first inflated for.
			tag.searchChildText.setText(searchs.get(position));
			final String search = searchs.get(position);
			tag.deleteText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					db.deleteSearch(search);
					searchs.remove(position);
					if (searchs.size() == 0) {
						deleteText.setText("暂无历史记录");
					} else {
						deleteText.setText("清除历史记录");
					}
					notifyDataSetChanged();
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shows results without storing the keyword again, then fills the box with the
					// cursor at the end; the setText call fires onTextChanged, which with
					// non-empty text only updates the label and clear icon.
					afterSearch();
					MethodUtil.hideInput(mContext, v);
					searchEdit.setText(search);
					searchEdit.setSelection(search.length());
					sc.setKey(search);
				}
			});
			return convertView;
		}

		private class SearchChildView {
			public TextView deleteText;
			public TextView searchChildText;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session timing is paired here and in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
