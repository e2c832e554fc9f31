/*
 * Community section of the personal center: each row opens one of the user's screens, and three
 * labels show praise, followed-topic and topic counts. onCreateView inflates the layout once and
 * keeps it, wiring the labels and click listeners only on that first pass. onStart runs
 * mMyActionCountsRun when a user is logged in. Its callback stores the result in myCounts and then
 * calls initMyActionCounts to fill the labels. Request errors are ignored.
 */
package com.rendavan.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.util.MethodUtil;
import com.rendavan.entity.MyActionCounts;
import com.rendavan.http.json.ResponseObject;
import com.squareup.okhttp.Request;

/**
 * 社区Fragment
 */
public class CommunityFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Cached root view; later onCreateView calls return it as is, so its views and listeners are
	 * set up once.
	 */
	private View view;
	
	private TextView great;

	private TextView my_field;

	private TextView topicsCount;
	
	private MyActionCounts myCounts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null inflater with no cached view makes this return null.
		if(inflater != null && view == null){
			// Inflated with no parent, so layout parameters on the layout's root element are not
			// applied from a container.
			view = inflater.inflate(R.layout.person_center_community, null);
			initView();
			initOnClickListener();
		}
		return view;
	}

	private void initOnClickListener() {
		view.findViewById(R.id.my_tast).setOnClickListener(this);
		view.findViewById(R.id.my_cards).setOnClickListener(this);
		view.findViewById(R.id.my_follow).setOnClickListener(this);
		view.findViewById(R.id.my_follow_author).setOnClickListener(this);
		view.findViewById(R.id.drafts).setOnClickListener(this);
		view.findViewById(R.id.my_collection).setOnClickListener(this);
		view.findViewById(R.id.about_my_comment).setOnClickListener(this);
		view.findViewById(R.id.my_fans).setOnClickListener(this);
		view.findViewById(R.id.my_comment).setOnClickListener(this);
		view.findViewById(R.id.social_bind).setOnClickListener(this);
	}

	private void initView() {
		great = (TextView) view.findViewById(R.id.great);
		my_field = (TextView) view.findViewById(R.id.my_field);
		topicsCount = (TextView) view.findViewById(R.id.topics_count);
	}
	
	/**
	 * Must run only after initView and after myCounts is set; the response callback calls it only
	 * once myCounts holds a non-null result.
	 */
	private void initMyActionCounts() {
		great.setText(myCounts.getPraiseCount() + "");
		my_field.setText(myCounts.getFollowThemeCount() + "");
		topicsCount.setText(myCounts.getTopicsCount() + "");
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		// Each row starts its screen through getContext(), the host activity; ids not listed fall
		// through with no action.
		switch (v.getId()) {
		case R.id.my_comment://我的评论
			intent = new Intent(getContext(), MyCommentActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.my_collection://我的收藏
			intent = new Intent(getContext(), MyCollectionActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.my_cards://我的作品
			intent = new Intent(getContext(), MyReleasedActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.my_follow://我关注的话题
			intent = new Intent(getContext(), MyFollowThemeActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.my_tast://我的任务
			intent = new Intent(getContext(), MyTaskActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.drafts://草稿箱
			intent = new Intent(getContext(), DraftsActivity.class);
			getContext().startActivity(intent);
			break;

		case R.id.my_follow_author:
			intent = new Intent(getContext(), MyFollowAuthorActivity.class);
			getContext().startActivity(intent);
			break;

		case R.id.my_fans:
			intent = new Intent(getContext(), MyFansActivity.class);
			getContext().startActivity(intent);
			break;

		// This row opens MyMessageActivity, while the my_comment row opens MyCommentActivity.
		case R.id.about_my_comment:
			intent = new Intent(getContext(), MyMessageActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.social_bind:
			intent = new Intent(getContext(), BindThirdPartyAccountActivity.class);
			getContext().startActivity(intent);
			break;
		}

	}	

	//查询我的动态数
	private Runnable mMyActionCountsRun = new Runnable() {
		
		@Override
		public void run() {
			// Uses the current user token, so it is started only from onStart after the null check
			// on MethodUtil.user.
			OkHttpClientService.getAsyn("http://203.0.113.10/am-v27/api/MyActionCounts_v2/"
					+ MethodUtil.user.getToken(), new ResultCallback<ResponseObject<MyActionCounts>>() {
				
				@Override
				public void onResponse(ResponseObject<MyActionCounts> response) {
					// If any level of the response is missing, myCounts and the labels stay as
					// they were.
					if(response != null && response.getResponse() != null
							&& response.getResponse().getResult() != null){
						myCounts = response.getResponse().getResult();
						initMyActionCounts();
					}
					
				}
				
				@Override
				public void onError(Request request, Exception e) {
				}
			});
			
		}
	};
	

	@Override
	public void onStart() {
		super.onStart();

		// With no logged-in user nothing is requested and the labels keep their layout values.
		if(MethodUtil.user != null){
			// Runs on every start, so the counts refresh after returning from any screen opened
			// from this fragment.
			mMyActionCountsRun.run();
		}
	}
	

}
