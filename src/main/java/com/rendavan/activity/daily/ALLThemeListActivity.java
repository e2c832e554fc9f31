/*
 * Shows all themes in a grid. On every onStart a request fetches theme groups, and the response
 * callback flattens each group's themes into the single list that the grid adapter reads. A token
 * path segment is added when a user is logged in. onResume and onPause report page start and end
 * to two analytics agents.
 */
package com.rendavan.activity.daily;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

public class ALLThemeListActivity extends Activity implements View.OnClickListener {

	private String mPageName = "ALLThemeListActivity";
	private GridView themeGridView;
	private ThemeAdapter adapter;
	private List<ThemeDetailEntity> themes = new ArrayList<ThemeDetailEntity>();
	/**
	 * Theme groups from the last response; setThemes reads it to rebuild themes.
	 */
	private List<ThemeEntity> themesTag = new ArrayList<ThemeEntity>();
	private String token = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.theme_gridview_layout);
		initView();
	}

	private void initView() {
		TextView mHeaderNameTextView = (TextView) findViewById(R.id.rendavan_header_name);
		mHeaderNameTextView.setText("全部熊窝");
		findViewById(R.id.back).setOnClickListener(this);

		themeGridView = (GridView) findViewById(R.id.theme_gridview);
		adapter = new ThemeAdapter(themes, this);
		themeGridView.setAdapter(adapter);
		
		// The token is read once in onCreate and stored with its leading slash; without a user the
		// request path has no token segment.
		if(MethodUtil.user != null)
			token = "/" + MethodUtil.user.getToken();

	}
	
	/**
	 * Request errors are ignored, which leaves the current grid as it is.
	 */
	private Runnable themeRun = new Runnable() {
		
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.sample.example/am-v30/api/GetThemes_v2"+token, new ResultCallback<ResponseObject<List<ThemeEntity>>>() {

				@Override
				public void onError(Request request, Exception e) {
				}

				@Override
				public void onResponse(ResponseObject<List<ThemeEntity>> response) {
					// Both lists are cleared first, so a response with no result empties the grid
					// instead of keeping the old themes.
					themes.clear();
					themesTag.clear();
					
					if (response != null && response.getResponse()!=null && response.getResponse().getResult()!=null) {
						for (int i = 0; i < response.getResponse().getResult().size(); i++) {
							themesTag.add(response.getResponse().getResult().get(i));
						}
						
						// Flattening happens only for a non-null result; for example, groups
						// holding 3 and 2 themes give a grid of 5 in group order.
						setThemes();
					}
					adapter.setThemes(themes);
					adapter.notifyDataSetChanged();
				}
			});
		}
	};
	
	/**
	 * Appends to themes without clearing it, so callers must clear it first, as the response
	 * callback does.
	 */
	public void setThemes() {
		for (int j = 0; j < themesTag.size(); j++) {
			for (int j2 = 0; j2 < themesTag.get(j).getThemes().size(); j2++) {
				themes.add(themesTag.get(j).getThemes().get(j2));
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.back:
			onBackPressed();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so the grid is fetched again each time the activity becomes
		// visible.
		themeRun.run();
	}

	/**
	 * ====================== 友盟统计==============================
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and page end are reported in pairs under mPageName, matching the calls in
		// onPause.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, mPageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}

}
