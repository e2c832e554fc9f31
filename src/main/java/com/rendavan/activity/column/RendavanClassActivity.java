/*
 * Lists class entries, fetched page by page, in a pull-to-refresh list with a loading footer. One
 * runnable requests the current pageIndex and pageSize. Its callback either replaces mList (first
 * load or refresh) or appends to it (load more), refreshes the adapter, and shows a no-data or
 * no-network hint when the list is empty. onStart, onRefresh and onLoadMore share the isLoading
 * and isLoadMore flags and start a request only when neither is set; the callback clears both.
 * Tapping a row opens the detail screen with the entry's ID, image, title and base detail URL.
 */
package com.rendavan.activity.column;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

public class RendavanClassActivity extends Activity implements View.OnClickListener,PulltoRefreshListener,AbsListView.OnScrollListener{
	private Context mContext;
	private ClassAdapter mAdapter;
	
	private ImageView mFooterImgView;
    private AnimationDrawable mAnimation;
    private TextView mFooterTextView;

	private View mHintView;
	private ImageView mHintImageView;
	private TextView mHintTextView;
    private LoadingListView mLoadingListView;
    
    /**
     * Message code posted to mHandler to end the pull-to-refresh state.
     */
    private final int STOP_REFRESH = 1;
	private HeaderView mHeaderView = null;
	private View mFooterView;
	private View mFooterHeaderView;
	
	//滚动行程
	private Scroller mScroller = null;
	/**
	 * Holds every loaded row across pages; onLoadMore compares its size with pageSize * pageIndex
	 * to tell whether the last page was full.
	 */
	private List<Class> mList = new ArrayList<Class>();
    /**
     * isLoading marks a first load or refresh, and isLoadMore marks an appended page. The callback
     * uses them to choose between replacing and appending, and to roll back pageIndex on error.
     */
    private boolean isLoading = false;
    private boolean isLoadMore = false;
    /**
     * 1-based page number sent in the request path.
     */
    private int pageIndex = 1;
	private int pageSize = 10;
	private Runnable classRun;

	public RendavanClassActivity() {
		super();
		classRun = new Runnable() {
	         @Override
	         public void run() {
	        	 OkHttpClientService.getAsyn("http://app.sample-host.example/am-v30/api/getMoehotClass/" + pageIndex + "/" + pageSize, new ResultCallback<ResponseObject<List<Class>>>() {
					@Override
					public void onError(Request request, Exception e) {
						// Only first loads and refreshes stop the header, one second later through
						// mHandler.
						if(isLoading){
							mHandler.sendEmptyMessageDelayed(STOP_REFRESH, 1000);
						}
						// A failed load-more undoes the increment made in onLoadMore, so the next
						// attempt asks for the same page again; page 1 is never decremented.
						if(isLoadMore && pageIndex > 1){
							pageIndex = pageIndex - 1;
						}
						// With nothing loaded, the no-network hint covers the list; rows already
						// loaded stay visible after a later page fails.
						if(mList.size() == 0){
							mHintImageView.setImageResource(R.drawable.no_network_hint);
							mHintTextView.setText(R.string.no_network_hint);
							mHintView.setVisibility(View.VISIBLE);
						}else{
							mHintView.setVisibility(View.GONE);
						}
			            isLoading = false;
			            isLoadMore = false;
					}
					@Override
					public void onResponse(ResponseObject<List<Class>> response) {
						// A first load or refresh discards the old rows before adding the new
						// page; load-more keeps them.
						if(!isLoadMore){
							mList.clear();
						}
						if(response.getResponse() != null && response.getResponse().getResult() != null){
							for(int i = 0; i < response.getResponse().getResult().size(); i++){
								mList.add(response.getResponse().getResult().get(i));
							}
							// The adapter is notified only when a result list came back.
							mAdapter.notifyDataSetChanged();
						}
						if(isLoading){
							mHandler.sendEmptyMessageDelayed(STOP_REFRESH, 1000);
						}
						// An empty list after a successful reply means no rows were returned, so
						// the no-data hint is shown instead of the no-network one.
						if(mList.size() == 0){
							mHintImageView.setImageResource(R.drawable.no_data_hint);
							mHintTextView.setText(R.string.no_data_hint);
							mHintView.setVisibility(View.VISIBLE);
						}else{
							mHintView.setVisibility(View.GONE);
						}
			            // Both flags are cleared last, which lets onRefresh and onLoadMore start
			            // requests again.
			            isLoadMore = false;
			            isLoading = false;
					}
				});
	         }
	     };
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.task_layout);
        initView();
    }
	
	private void initView(){
		mContext = this;

        ((TextView) findViewById(R.id.rendavan_header_name)).setText("萌热课堂");
		findViewById(R.id.back).setOnClickListener(this);
		mHintView = findViewById(R.id.hint_layout);
		mHintImageView = (ImageView) mHintView.findViewById(R.id.hint_img);
		mHintTextView = (TextView) mHintView.findViewById(R.id.hint_text);
		mLoadingListView = (LoadingListView) findViewById(R.id.task_list);
        mLoadingListView.setOnScrollListener(this);
		mLoadingListView.setDividerHeight(0);
		mAdapter = new ClassAdapter();
		initHeaderView();
		initFooterView();
	}
	
	private void initHeaderView(){
        mHeaderView = new HeaderView(this);
        mLoadingListView.addHeaderView(mHeaderView);
        mScroller = new Scroller(this, new DecelerateInterpolator());
        // Hands the scroller and header to the list and registers this activity as its
        // PulltoRefreshListener.
        mLoadingListView.setmScroller(mScroller);
        mLoadingListView.setmHeaderView(mHeaderView);
        mLoadingListView.setListener(this);
        mLoadingListView.setAdapter(mAdapter);
	}
	
	private void initFooterView(){
		mFooterView = LayoutInflater.from(this).inflate(R.layout.footer_header, null);
		mFooterImgView = (ImageView)mFooterView.findViewById(R.id.pull_icon);
		mFooterTextView = (TextView)mFooterView.findViewById(R.id.pull_text);
		mFooterImgView.setImageResource(R.drawable.rf_anim);
		// The cast requires rf_anim to be an animation drawable; onLoadMore starts it.
		mAnimation = (AnimationDrawable)mFooterImgView.getDrawable();
		// header_content is the part of the footer that onLoadMore makes visible.
		mFooterHeaderView = mFooterView.findViewById(R.id.header_content);
		mLoadingListView.addFooterView(mFooterView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		}
	}
	
	private class ClassAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return (mList.size() == 0)? 0: mList.size();
		}
		@Override
		public Object getItem(int position) {
			return (mList.size() == 0)? null: mList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ClassView classView;
            if(convertView == null){
            	classView = new ClassView();
            	convertView = LayoutInflater.from(mContext).inflate(R.layout.class_child_layout,null);
            	classView.classImgView = (ImageView)convertView.findViewById(R.id.class_img);
            	classView.classTitleView = (TextView)convertView.findViewById(R.id.class_title);
            	classView.classContentView = (TextView)convertView.findViewById(R.id.class_content);
            	convertView.setTag(classView);
            }else{
            	classView = (ClassView)convertView.getTag();
            }
            // Rows are read from mList by position; the ListView serves header and footer
            // positions itself, so they never reach this adapter.
            final Class aClass = mList.get(position);
            String imgUrl = aClass.imgUrl;
            // Any URL that does not start with http: is treated as a path under the app's base
            // address and prefixed with it.
            if(imgUrl != null && imgUrl.indexOf("http:") != 0){
            	imgUrl = "http://app.sample-host.example/am-v30/" + imgUrl;
            }
            // The check uses the raw imgUrl, so a null or empty value shows the brain1 drawable
            // and skips the image loader.
            if(!TextUtils.isEmpty(aClass.imgUrl)){
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.show_none_img) 	// 设置图片下载期间显示的图片
                        .showImageOnFail(R.drawable.show_none_img)    	// 设置图片加载或解码过程中发生错误显示的图片
                        .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
                        .cacheOnDisk(true)                          // 设置下载的图片是否缓存在SD卡中
                        .bitmapConfig(Bitmap.Config.RGB_565)  		// 设置图片的解码类型
                        .build();                                   // 构建完成
                ImageLoader.getInstance().displayImage(imgUrl,classView.classImgView, options);
            }else{
            	classView.classImgView.setImageResource(R.drawable.brain1);
            }
            classView.classTitleView.setText(aClass.title);
            // Newlines and paragraph breaks become <br/> before Html.fromHtml, and toString then
            // drops the markup; for example "a\nb" ends up as two lines of plain text.
            String content = Html.fromHtml(aClass.shortContent.replace("\n", "<br/>").replace("</p><p>", "<br/>")).toString().trim();
            classView.classContentView.setText(content);
            // A new listener is set on each bind, so a recycled row always opens the entry now at
            // this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ClassDetailActivity.class);
            		intent.putExtra("id", aClass.id);
                    // The image URL is resolved the same way as for the thumbnail, so the detail
                    // screen gets the same address.
                    String imgUrl = aClass.imgUrl;
                    if(imgUrl != null && imgUrl.indexOf("http:") != 0){
                    	imgUrl = "http://app.sample-host.example/am-v30/" + imgUrl;
                    }
            		intent.putExtra("img", imgUrl);
            		intent.putExtra("title", aClass.title);
                    // Only the base detail endpoint is passed; the entry ID travels separately as
                    // the id extra.
                    intent.putExtra("url", "http://app.sample-host.example/am-v30/api/goGetMoehotClassInfo/");
                    mContext.startActivity(intent);
                }
            });
            return convertView;
        }
        /**
         * View holder kept in the row's tag so recycled rows skip findViewById.
         */
        public class ClassView{
        	private ImageView classImgView;
        	private TextView classTitleView;
        	private TextView classContentView;
        }
	}
	
	/**
	 * Built with the default constructor, so it uses the Looper of the thread that creates the
	 * activity, the main thread; STOP_REFRESH therefore stops the header on that thread.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        switch (msg.what) {
	        case STOP_REFRESH:
	        	mLoadingListView.stopRefresh();
	        	break;
	        }
	    }
    };
    
    @Override
    protected void onStart() {
    	super.onStart();
		// Loads the first page only when nothing is shown and no request is pending, so coming
		// back to the activity does not reload existing rows.
		if(mList.size() == 0 && !isLoading && !isLoadMore){
            isLoading = true;
            isLoadMore = false;
			classRun.run();
		}
    }
    
    @Override
    public void onRefresh() {
		// Ignored while any load is running; otherwise it restarts from page 1 and the reply
		// replaces mList.
		if(!isLoading && !isLoadMore){
	        isLoading = true;
	        isLoadMore = false;
	        pageIndex = 1;
	        classRun.run();
		}
    }
    @Override
    public void onLoadMore() {
		if(!isLoading && !isLoadMore){
        	mFooterHeaderView.setVisibility(View.VISIBLE);
        	// A full last page means more rows may exist. With pageSize 10 and pageIndex 1, 10
        	// rows move on to page 2, while 7 rows show the all-loaded text.
        	if(mList.size() == pageSize * pageIndex){
        		pageIndex = pageIndex + 1;
	            // isLoading stays false, so the reply appends rows and does not stop the header.
	            isLoading = false;
	            isLoadMore = true;
	            this.classRun.run();
        		mAnimation.start();
        		mFooterImgView.setVisibility(View.VISIBLE);
        		mFooterTextView.setText("加载中");
        	}else if(mList.size() < pageSize * pageIndex){
        		mFooterTextView.setText("已经全部加载完毕");
        		mFooterImgView.setVisibility(View.GONE);
        	}
		}
    }
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so count - 1 is the footer; reaching it while
		// idle asks for the next page.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1)){
			onLoadMore();
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@SuppressWarnings("unused")
	private class Class {
	    public int id;
	    public String title;
	    public String shortContent;
	    public String imgUrl;
	}
}
