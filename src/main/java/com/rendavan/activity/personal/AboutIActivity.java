/*
 * Shows the logged-in user's counts of messages, comments and collections, and each row opens the
 * matching list screen. Every onResume runs the runnable, which requests the counts with the user
 * token. A successful response is stored in myMessageCount and written to the three labels by
 * initData. Errors are ignored, so the labels keep their last values.
 */
package com.rendavan.activity.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.util.MethodUtil;
import com.rendavan.entity.MyMessageCountsEntity;
import com.rendavan.http.json.ResponseObject;
import com.squareup.okhttp.Request;

/**
 * 关于我的
 */
public class AboutIActivity extends Activity implements View.OnClickListener {
	
	private TextView myMassageText;
	
	private TextView myCommentText;
	
	private TextView myCollectionText;

	private MyMessageCountsEntity myMessageCount;
	
	private View myMassage;
	
	private View myComment;
	
	private View myCollection;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_i_layout);
		TextView headerText = (TextView) findViewById(R.id.rendavan_header_name);
		headerText.setText("关于我的");
		findViewById(R.id.back).setOnClickListener(this);
		initView();
	}

	private void initView() {
		myMassage = findViewById(R.id.my_massage);
		myComment = findViewById(R.id.my_comment);
		myCollection = findViewById(R.id.my_collection);
		myMassage.setOnClickListener(this);
		myCollection.setOnClickListener(this);;
		myComment.setOnClickListener(this);
		myMassageText = (TextView) findViewById(R.id.massga_num);
		myCommentText = (TextView) findViewById(R.id.comment_num);
		myCollectionText = (TextView) findViewById(R.id.collection_num);	
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
	
		case R.id.my_massage:
			i = new Intent(this,MyMessageActivity.class);
			startActivity(i);
			break;
		case R.id.my_comment:
			i = new Intent(this,MyCommentActivity.class);
			startActivity(i);
			break;
		case R.id.my_collection:
			i = new Intent(this,MyCollectionActivity.class);
			startActivity(i);
			break;	
		case R.id.back:
			onBackPressed();
			break;
		}
	}
	
    private void initData(){
    	// Nothing is filled in until counts have arrived, e.g. when the first request fails the
    	// labels keep their layout text.
    	if(myMessageCount != null){
    		myMassageText.setText(myMessageCount.getNewsCount()+"");
    		myCollectionText.setText(myMessageCount.getCollectionCount()+"");
    		myCommentText.setText(myMessageCount.getCommentCount()+"");
    	}
    }
    
    private Runnable run = new Runnable() {
		
		@Override
		public void run() {
			// MethodUtil.user is read without a null check here, so this screen must only be
			// resumed while a user is logged in.
			OkHttpClientService.getAsyn("http://203.0.113.10/am-v27/api/MyMessageCounts/"
					+ MethodUtil.user.getToken(), new ResultCallback<ResponseObject<MyMessageCountsEntity>>() {
				
				@Override
				public void onResponse(ResponseObject<MyMessageCountsEntity> response) {
					// Only a response flagged as successful replaces the stored counts and
					// refreshes the labels.
					if(response.getResponse().isSuccess()){
						myMessageCount = response.getResponse().getResult();
						initData();
					}
				}
				
				@Override
				public void onError(Request request, Exception e) {
				}
			});
			
		}
	};
	
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the counts refresh after returning from the message, comment or
		// collection screens.
		run.run();
	};
}
