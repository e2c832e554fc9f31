package com.rendavan.activity.personal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavan.adapter.HomePagerAdapter;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.NoScrollViewPage;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MyMessageActivity extends FragmentActivity implements View.OnClickListener{

	private View replyView;
	private View commentView;
	private TextView replyText;
	private View replyLine;
	private TextView commentText;
	private View commentLine;
	
	private CommentOrReplyFragment replyFragment;
	private CommentOrReplyFragment commentFragment;
	
	private NoScrollViewPage viewPager;
	private List<Fragment> fragments;
	private HomePagerAdapter mHomePagerAdapter;
	
	private ImageView commentStatusImg;
	
	private int unReadMessage;
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_message_layout);
		((TextView)findViewById(R.id.rendavan_header_name)).setText("我的消息");
		findViewById(R.id.back).setOnClickListener(this);
		mContext = this;
		initView();
	}
	
	private void initView(){
		replyFragment = new CommentOrReplyFragment(2);
		commentFragment = new CommentOrReplyFragment(1);
		replyView = findViewById(R.id.reply);
		commentView = findViewById(R.id.comment);
		replyText = (TextView)findViewById(R.id.reply_text);
		replyLine = findViewById(R.id.reply_line);
		commentText = (TextView)findViewById(R.id.comment_text);
		commentLine = findViewById(R.id.comment_line);
		commentStatusImg = (ImageView)findViewById(R.id.about_my_comment_status_img);
		
		replyView.setOnClickListener(this);
		commentView.setOnClickListener(this);
		
		fragments = new ArrayList<Fragment>();
		fragments.add(replyFragment);
		fragments.add(commentFragment);
		viewPager = (NoScrollViewPage)findViewById(R.id.my_message_page);
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager(),
				fragments);
		viewPager.setAdapter(mHomePagerAdapter);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			onBackPressed();
			break;
		case R.id.reply:
			MethodUtil.setYellow(replyText, replyLine, this);
			MethodUtil.setGray(commentText, commentLine, MyMessageActivity.this);
			viewPager.setCurrentItem(0);
			replyFragment.getData();
			break;
		case R.id.comment:
			MethodUtil.setGray(replyText, replyLine, this);
			MethodUtil.setYellow(commentText, commentLine, MyMessageActivity.this);
			viewPager.setCurrentItem(1);
			commentFragment.getData();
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
	
	public Runnable mMyCommentUnReadRun = new Runnable(){
		
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.host.example/am-v30/api/MyCommentUnRead_v2/1/" + MethodUtil.user.getToken(), new ResultCallback<ResponseObject>() {
				@Override
				public void onError(Request request, Exception e) {
				}
				@Override
				public void onResponse(ResponseObject response) {
					if(response != null && response.getResponse() != null){
						unReadMessage = response.getResponse().getNumber();
						if(unReadMessage > 0){
							commentStatusImg.setVisibility(View.VISIBLE);
						}else {
							commentStatusImg.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	};
	
	private Runnable mMyCommentReadRun = new Runnable() {	
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.host.example/am-v30/api/MyCommentRead_v2/1/" + MethodUtil.user.getToken(), new ResultCallback<ResponseObject>() {
				@Override
				public void onError(Request request, Exception e) {
				}
				@Override
				public void onResponse(ResponseObject response) {
					if(response != null && response.getResponse() != null){
						if(response.getResponse().isSuccess()){
							commentStatusImg.setVisibility(View.GONE);
							Intent intent = new Intent("comment_status");
							mContext.sendBroadcast(intent);
						}	
					}
				}
			});
		}
	};
}
