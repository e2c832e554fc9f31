/*
 * Shows a grid of themes for one search page picked by type: -1 for followed themes, -2 for all
 * themes, and any other value as a category id. themeRun loads the unfiltered list by flattening
 * grouped results into themes. setKey builds a JSON keyword body that searchThemeRun posts, and
 * its results replace the same list. Both paths refresh the shared ThemeAdapter. The token is read
 * from MethodUtil.user only in initView, so requests sent before the view exists carry an empty
 * token.
 */
package com.rendavan.activity.daily;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.rendavan.adapter.ThemeAdapter;
import com.rendavan.entity.ThemeDetailEntity;
import com.rendavan.entity.ThemeEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索社区 fragment
 */
@SuppressLint("InflateParams")
public class SearchThemeFragment extends Fragment implements View.OnClickListener {

	private String mPageName = "SearchThemeFragment";
	private View view;
	private GridView themeGridView;
	private ThemeAdapter adapter;
	private int type = 1;// -1 我的熊窝，-2 全部熊窝，其他为分类 id
	/**
	 * token is the slash-prefixed form appended to URL paths and token1 the bare value for the
	 * JSON body; both stay empty for a guest.
	 */
	private String token = "", token1 = "";
	private String key, json;
	/**
	 * The list handed to the adapter; themesTag holds the grouped results it is flattened from.
	 */
	private List<ThemeDetailEntity> themes = new ArrayList<ThemeDetailEntity>();
	private List<ThemeEntity> themesTag = new ArrayList<ThemeEntity>();

	private Runnable themeRun = new Runnable() {

		@Override
		public void run() {
			// Does nothing while url is unset, as it is after the no-argument constructor.
			if (!TextUtils.isEmpty(url))
				OkHttpClientService.getAsyn(url + token, new ResultCallback<ResponseObject<List<ThemeEntity>>>() {

					@Override
					public void onError(Request request, Exception e) {}

					@Override
					public void onResponse( ResponseObject<List<ThemeEntity>> response) {
						// Both lists are cleared before the null checks, so a null or empty
						// response empties the grid instead of keeping old themes.
						themes.clear();
						themesTag.clear();
						if (response != null) {
							if (response.getResponse() != null) {
								if (response.getResponse().getResult() != null) {
									for (int i = 0; i < response.getResponse().getResult().size(); i++) {
										themesTag.add(response.getResponse().getResult().get(i));
									}
									setThemes();
								}
							}
						}
						// The adapter is null until onCreateView has run, so an earlier response
						// only fills the lists.
						if (adapter != null) {
							adapter.setThemes(themes);
							adapter.notifyDataSetChanged();
						}
					}
				});
		}
	};

	private String url;

	public SearchThemeFragment() {
	}

	@SuppressLint("ValidFragment")
	public SearchThemeFragment(int type) {
		this.type = type;
		// Picks the endpoint by type; for example type 7 ends the category path in "/7", and
		// themeRun later appends token.
		if (type == -1) {
			url = "http://app.example/am-v30/api/MyFollowThemes_v2";
		} else if (type == -2) {
			url = "http://app.example/am-v30/api/GetThemes_v2";
		} else {
			url = "http://app.example/am-v30/api/GetThemeByType_v2/" + type;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and reused, so coming back to the page keeps the grid and
		// adapter instead of rebuilding them.
		if (inflater != null && view == null) {
			view = inflater.inflate(R.layout.search_theme_gridview_layout, null);
			initView();
		}
		return view;
	}

	private void initView() {
		themeGridView = (GridView) view.findViewById(R.id.theme_gridview);
		if (MethodUtil.user != null) {
			token = "/" + MethodUtil.user.getToken();
			token1 = MethodUtil.user.getToken();
		}
		// The third flag is true only for the followed page.
		adapter = new ThemeAdapter(themes, getContext(), type == -1 ? true : false, true);
		themeGridView.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Guests never load the followed page; every other page reloads each time it starts.
		if (type != -1 || MethodUtil.user != null)
			themeRun.run();
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Appends without clearing, so callers clear themes first; groups of 2 and 3 themes yield 5
	 * entries in group order.
	 */
	public void setThemes() {
		for (int j = 0; j < themesTag.size(); j++) {
			for (int k = 0; k < themesTag.get(j).getThemes().size(); k++) {
				themes.add(themesTag.get(j).getThemes().get(k));
			}

		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		// The body is built before searchThemeRun reads json; key "ab" on a category page gives
		// keyword "ab", type 2 and token1.
		this.key = key;
		// 关键字需转义，避免引号等字符破坏 JSON
		json = "{\"request\":{\"keyword\":" + JSONObject.quote(key) + ",\"type\":" + (type == -1 ? 1 : 2) + ",\"token\":\"" + token1 + "\"}}";
		searchThemeRun.run();
	}

	public Runnable getThemeRun() {
		return themeRun;
	}

	private Runnable searchThemeRun = new Runnable() {

		@Override
		public void run() {
			// The path carries the same type code as the body, 1 for the followed page and 2
			// otherwise, plus the slash-prefixed token.
			OkHttpClientService.postJson("http://app.example/am-v30/api/SearchTheme_v2/" + (type == -1 ? 1 : 2) + token, json, new ResultCallback<ResponseObject<List<ThemeDetailEntity>>>() {

						@Override
						public void onError(Request request, Exception e) {}

						@Override
						public void onResponse( ResponseObject<List<ThemeDetailEntity>> response) {
							// Results arrive as flat themes, so themesTag is only cleared; the
							// adapter is used without a null check, so setKey needs onCreateView
							// to have run.
							themes.clear();
							themesTag.clear();
							if (response != null) {
								if (response.getResponse() != null) {
									if (response.getResponse().getResult() != null) {
										for (int i = 0; i < response.getResponse().getResult().size(); i++) {
											themes.add(response.getResponse().getResult().get(i));
										}
									}
								}
							}
							adapter.setThemes(themes);
							adapter.notifyDataSetChanged();
						}

					});

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Page timing for both analytics libraries is started here and ended in onPause.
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
