/*
 * Shows a paged list of messages fetched from the server and lets the user select and delete them.
 * Only type 2 inflates the list layout and runs initView; any other type shows the hint layout
 * alone. onStart runs messageRun while the list is empty. Scrolling to the bottom calls
 * onLoadMore, which raises pageIndex and runs messageRun again. messageRun's callbacks fill sys,
 * switch between the no-data and no-network hints, and step pageIndex back when a page comes up
 * short. Deleting builds json from the adapter's selection, asks for confirmation in a dialog,
 * then deleteRun posts json and removes the entries locally; isLoadMore is shared by these paths.
 */
package com.rendavan.activity.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.adapter.SystemMessageAdapter;
import com.rendavan.entity.SystemMessageEntity;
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

/**
 * @see 消息fragment
 * @name MessageFragment
 */
@SuppressLint("InflateParams") 
public class MessageFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {
    
    private Context mContext;	//上下文
    /**
     * A value of 2 picks the message list layout and full setup; any other value inflates only the
     * hint layout. The default 1 also stops onStart from loading.
     */
    private int type = 1;	    //页面状态类型
    private String mPageName = "MessageFragment";
    
    /** 消息列表相关属性 **/
    private ListView listView;	                            //消息列表
    private SystemMessageAdapter adapter;	                //适配器
    /**
     * This same list is passed to the adapter and set on it again after each load, so changes here
     * followed by notifyDataSetChanged update the rows.
     */
    private List<SystemMessageEntity> sys = new ArrayList<>(); //列表的数据源
    private String token = "";	            //用户token
    /**
     * Built in onClick when delete is pressed and read later by deleteRun, so the confirm button
     * always posts the most recent selection.
     */
    private String json = "";	            //删除消息json
    /**
     * Page numbers start at 1. While the last page was full, sys.size() equals pageSize*pageIndex:
     * after a first page of 20 rows, 20 == 20*1, so the next scroll to the bottom asks for page 2.
     */
    private int pageIndex = 1;	            //当前第几页数据
    private int pageSize = 20;	            //请求数据的条数
    private boolean isSelect;	            //是否处于可选择删除的状态
    /**
     * Set by onLoadMore and cleared by accessState. While true, onLoadMore starts no new request
     * and onResponse appends to sys instead of replacing it.
     */
    private boolean isLoadMore;             //是否正在请求数据
    private View footerView,footerHeaderView;   //脚布局（显示加载中或已经全部加载完毕）
    private TextView footerTextView;            //
    private ImageView footerImgView;            //
    private AnimationDrawable animation1;       // 动画
    
    /** 无数据布局相关属性 **/
    private View hintView,maskLayout;
    private ImageView hintImg;  
    private TextView hintText;
    private Bitmap noDataBm;    //无数据展示图片的Bitmap对象，回收时使用
    private Bitmap noNetWorkBm; //没有网络展示图片的Bitmap对象，回收时使用
    private String noNetWorkStr;//没有网络展示图片的文字
    private String noDataStr;   //无数据展示图片的文字
    /**
     * Set to 1 only when the first load fails with no rows. A tap on the hint layout retries only
     * while it is nonzero, and onClick resets it first, so extra taps during the retry do nothing.
     */
    private int error;          //点击加载的错误状态码              
    /**
     * Both hint bitmaps are scaled to a square of this many pixels.
     */
    private int bmSize;	        //图片的大小
    
    private CheckBox selectCheckBox;    //全选的按钮
    private View view,bottomLayout,footView;     //view的容器
    private AlertDialog dlg,loadingDlg;	//删除弹出框跟加载框
    private TextView functionView;      //"管理"按钮
    
    /**
     * No-argument constructor used when the system re-creates the fragment; in that case type
     * stays 1 and maskLayout stays null.
     */
    public MessageFragment(){}
    
    @SuppressLint("ValidFragment")
  	public MessageFragment(int type,View maskLayout) {
  		super();
  		this.type = type;
  		this.maskLayout = maskLayout;
  	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The inflated view is cached in a field, so later calls return the same tree and initView
        // runs only once.
        if(inflater != null && view == null){
            if(type == 2){
                view = inflater.inflate(R.layout.message_list_layout, null);
                // mContext is set only on the list path; setSelect and the delete callback depend
                // on it.
                mContext = getContext();
                initView();
            }else {
                view = inflater.inflate(R.layout.message_hint_layout, null);
            }
        }
        return view;
    }
    
    /**
     * @see 初始化view
     */
    private void initView(){
        bmSize = (int) getResources().getDimension(R.dimen.no_hint_bm_size);
        noNetWorkStr = getResources().getString(R.string.no_network_hint);
        noDataStr = "你没有消息哦！";
        // Each hint image is decoded, then scaled to bmSize. The fields keep the results so
        // onDestroy can recycle them.
        noDataBm = BitmapFactory.decodeResource(getResources(),R.drawable.no_data_hint);
        noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
        noNetWorkBm = BitmapFactory.decodeResource(getResources(),R.drawable.no_network_hint);
        noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize, bmSize);
        
        footView = LayoutInflater.from(getContext()).inflate(R.layout.my_release_list_footview,null);
        selectCheckBox = (CheckBox)view.findViewById(R.id.all_select);		    //全选
        View deleteLayout = view.findViewById(R.id.delete1);		            //删除
        deleteLayout.setOnClickListener(this);
        
        // The manage button belongs to the host activity's layout, so it is looked up through the
        // activity and may be null; most uses check for that.
        if(mContext != null){
            functionView = (TextView) ((Activity) mContext).
                    findViewById(R.id.function_name); //"管理"栏
        }
        hintView = view.findViewById(R.id.hint_layout); 
        hintImg = (ImageView) view.findViewById(R.id.hint_img);
        hintText =  (TextView) view.findViewById(R.id.hint_text);
        hintView.setOnClickListener(this);
        
        // Checking the box adds every loaded message to the adapter's delete list; unchecking
        // clears that list. Either way the adapter is told the new all-selected state and redraws.
        selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            //选择按钮状态发生改变监听触发的方法：全选或全不选
            @Override
            public void onCheckedChanged(CompoundButton select, boolean isAll) {
                adapter.setClickItem(false);                        
                if(isAll){  //全选
                    select.setButtonDrawable(R.drawable.select_yes);
                    for(int i=0;i<sys.size();i++){
                        adapter.getDeleteMessages().add(sys.get(i));
                    }
                }else{      //全不选
                    adapter.getDeleteMessages().clear();
                    select.setButtonDrawable(R.drawable.select_no);
                }
                adapter.setAll(isAll);
                adapter.notifyDataSetChanged();
            }
        });
        bottomLayout = view.findViewById(R.id.bottom_layout);
        listView = (ListView) view.findViewById(R.id.message_list);
        // The adapter is built on sys itself, so rows reflect whatever the callbacks put into that
        // list.
        adapter = new SystemMessageAdapter(sys, getContext(),selectCheckBox);
        listView.setOnScrollListener(this);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        initFooterView(getContext());
        // The token is read once here and used for every page request; it stays empty if no user
        // is set.
        if(MethodUtil.user != null) token = MethodUtil.user.getToken();
    }
    
    /**
     * @see 初始化底部视图
     * @param context
     */
    private void initFooterView(Context context){
        footerView = LayoutInflater.from(context).inflate(R.layout.footer_header,null);
        footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
        footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
        footerImgView.setImageResource(R.drawable.rf_anim);
        animation1 = (AnimationDrawable) footerImgView.getDrawable();
        footerHeaderView = footerView.findViewById(R.id.header_content);
        listView.addFooterView(footerView);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Loads only when nothing has been loaded yet, so coming back to this fragment keeps the
        // current rows and paging.
        if(type != 1 && sys.size() == 0){
            messageRun.run();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Page analytics are started here and ended in onPause under the same page name.
        MobclickAgent.onPageStart(mPageName);
        
        TCAgent.onPageStart(getContext(), mPageName);
    }
    @Override
    public void onPause() {
        super.onPause();
        
        MobclickAgent.onPageEnd(mPageName);
        TCAgent.onPageEnd(getContext(), mPageName);
    }
    
    /**
     * @see 设置是否可以删除
     * @param isSelect
     */
    public void setSelect(boolean isSelect) {
        // Requires the list path to have run initView. In selection mode the bottom delete bar
        // appears, and bottom padding keeps the last rows from hiding behind it.
        this.isSelect = isSelect;
        if (isSelect) { //可以删除
            adapter.setCanSelect(true);
            bottomLayout.setVisibility(View.VISIBLE);
            listView.setPadding(0, 0, 0,(int)mContext.getResources().getDimension(R.dimen.system_list_bottom_padding));
        } else {		//不可删除
            adapter.setCanSelect(false);
            bottomLayout.setVisibility(View.GONE);
            listView.setPadding(0, 0, 0, 0);
        }
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete1:	//删除按钮监听
                // Nothing happens when no message is selected.
                if(adapter.getDeleteMessages().size() > 0){     //如果有消息被选择
                    String messageIds = "";
                    //将要删除的系统消息id封装到json中，异步发送给服务器
                    for (int i = 0; i < adapter.getDeleteMessages().size(); i++) {
                        // Joins the quoted ids with commas. For ids 5 and 9 this gives a
                        // messageIds array of "5","9" inside the request object.
                        messageIds += "\"" + adapter.getDeleteMessages().get(i).getId() + "\"";
                        if (i != adapter.getDeleteMessages().size() - 1) {
                            messageIds += ",";
                        }
                    }
                    json = "{ \"request\":{ \"messageIds\":[" + messageIds + "]}}";
                    creatDialog();  //生成是否弹出框
                }
                break;
            case R.id.hint_layout: //加载失败重新加载数据监听方法
                // A retry happens only after a failed first load.
                if(error != 0){ //代表刚刚加载失败，现在需要为重新加载操作
                    error = 0;
                    // The loading dialog stays up until accessState schedules its dismissal at the
                    // end of the request.
                    loadingDlg = MethodUtil.creatDialog(mContext, hintView);
                    messageRun.run();
                }
                break;
            case R.id.delete_cancel:
                dlg.cancel();
                break;
            case R.id.delete_yes_view:
                // deleteRun only starts the request; the dialog closes at once without waiting for
                // the result.
                deleteRun.run();
                dlg.cancel();
                break;
            default:
                break;
        }
    }
    
    /**
     * @see 删除确认弹出框
     */
    private void creatDialog(){
        // The dialog is shown before its content is set, and it cannot be cancelled, so only the
        // two buttons close it. Its dismiss listener hides maskLayout again, so this needs the
        // two-argument constructor.
        dlg = new AlertDialog.Builder(getContext(),R.style.loadingdialog).create();
        dlg.show();
        dlg.setCancelable(false);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.delete_dialog, null);
        view.findViewById(R.id.delete_yes_view).setOnClickListener(this);
        view.findViewById(R.id.delete_cancel).setOnClickListener(this);
        dlg.setContentView(view);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                maskLayout.setVisibility(View.GONE);
            }
        });
        maskLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Message 1 closes the loading dialog; dissDialog posts it with a delay.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadingDlg.dismiss();
                    break;
            }
        }
    };
    
    /**
     * @see 判断加载框是否弹出，如果弹出0.5s后消失
     */
    private void dissDialog(){
        // Keeps the loading dialog visible 500 ms longer; if the dialog is not showing, nothing is
        // queued.
        if(loadingDlg.isShowing()) handler.sendEmptyMessageDelayed(1, 500);
    }
    
    /**
     * Called at the end of both request outcomes. It allows the next load-more, shows the list
     * only when rows exist, and schedules the loading dialog to close.
     */
    private void accessState(){
        isLoadMore = false;
        if(hintView != null){
            if(sys.size() != 0){
                listView.setVisibility(View.VISIBLE);
            }else{
                listView.setVisibility(View.GONE);
            }
        }
        if(loadingDlg != null) dissDialog();
    }
    
    //删除选中消息的Runnable
    private Runnable deleteRun = new Runnable() {
        
        @Override
        public void run() {
            // The user token goes in the URL path and the built json is the body. On success the
            // selected entries leave the adapter's messages, the selection is cleared, and
            // selection mode ends. The host must be a MessageActivity for the setSelect call.
            OkHttpClientService.postJson(
            "http://app.example/am-v30/api/MessageCenterDelete_v2/"
                + MethodUtil.user.getToken(), json, new ResultCallback<ResponseObject>() {
                
                @Override
                public void onError(Request request, Exception e) {}
                
                @Override
                public void onResponse(ResponseObject response) {
                    if (response.getResponse().isSuccess()) {
                        adapter.setDelInit(true);
                        adapter.getMessages().removeAll(adapter.getDeleteMessages());
                        adapter.getDeleteMessages().clear();
                        adapter.notifyDataSetChanged();
                        adapter.setCanSelect(false);
                        listView.setPadding(0, 0, 0, 0);
                        bottomLayout.setVisibility(View.GONE);
                        ((MessageActivity)mContext).setSelect(true);
                        functionView.setText("管理");
                    }
                }
            });
        }
    };
    
    /**
     * @see 到服务器上获取消息列表数据的Runnable
     */
    private Runnable messageRun = new Runnable() {
        
        @Override
        public void run() {
            // The path carries page index, page size and token, for example page 2 with 20 rows
            // per page.
            OkHttpClientService.getAsyn("http://app.example/am-v30/api/MessageCenter_v2/"+pageIndex+ "/" + pageSize+ "/" + token, 
                            new ResultCallback<ResponseObject<List<SystemMessageEntity>>>() {
                @Override
                public void onError(Request request, Exception e) { //访问失败
                    hintView.setTag(sys.size());
                    // With no rows to show, the failure shows the no-network hint and arms
                    // tap-to-retry through error.
                    if(sys.size() == 0){	 //无消息数据且服务访问失败
                        hintView.setVisibility(View.VISIBLE);
                        hintText.setText(noNetWorkStr);
                        hintImg.setImageBitmap(noNetWorkBm);
                        error = 1;
                        if(functionView != null){
                            functionView.setVisibility(View.GONE);
                        }
                    }else{
                        hintView.setVisibility(View.GONE);
                        if(functionView != null){
                            functionView.setVisibility(View.VISIBLE);
                        }
                        // Fewer rows than pages requested, for example 35 < 20*2, means the server
                        // has nothing more, so the footer shows the fully-loaded text.
                        if(sys.size() < pageSize * pageIndex){
                            footerHeaderView.setVisibility(View.VISIBLE);
                            footerTextView.setText("已经全部加载完毕");
                            footerImgView.setVisibility(View.GONE);
                        }
                    }
                    accessState();
                    // A failed page request rolls pageIndex back, so the same page is asked for
                    // again: it goes from 2 back to 1, 20 == 20*1 again, and the next scroll
                    // retries page 2.
                    if(pageIndex > 1) pageIndex--;
                }
                @Override
                public void onResponse(ResponseObject<List<SystemMessageEntity>> response) { //获取服务器数据成功
                    // A first load or retry replaces the list, while load-more appends.
                    // accessState clears isLoadMore only after this check, so the order matters.
                    if(!isLoadMore){ //判断是第一次加载数据还是加载更多的数据
                        sys.clear();
                    }
                    if(response != null && response.getResponse() != null && response.getResponse().getResult() != null){
                        for (int i = 0; i < response.getResponse()
                                .getResult().size(); i++) {
                            sys.add(response.getResponse()
                                    .getResult().get(i));
                        }
                        // Any new data hides the delete bar.
                        bottomLayout.setVisibility(View.GONE);
                        adapter.setMessages(sys);
                    }
                    adapter.notifyDataSetChanged();  //刷新界面
                    hintView.setTag(sys.size());
                    accessState();
                    // An empty result shows the no-data hint and hides the manage button.
                    if(sys.size() == 0) { //判断服务器是否有我需要的消息数据
                        hintText.setText(noDataStr);
                        hintImg.setImageBitmap(noDataBm);
                        hintView.setVisibility(View.VISIBLE);
                        if(functionView != null){
                            functionView.setVisibility(View.GONE);
                        }
                        if(pageIndex > 1) pageIndex--;
                    }else{
                        hintView.setVisibility(View.GONE);
                        if(functionView != null){
                            functionView.setVisibility(View.VISIBLE);
                        }
                        // A short page ends paging. At page 2 with 35 rows, 35 < 40, so pageIndex
                        // drops to 1. Later onLoadMore calls then see neither 35 == 20 nor 35 < 20
                        // and send no request.
                        if(sys.size() < pageSize * pageIndex){
                            footerHeaderView.setVisibility(View.VISIBLE);
                            footerTextView.setText("已经全部加载完毕");
                            footerImgView.setVisibility(View.GONE);
                            if(pageIndex > 1) pageIndex--;
                        }
                    }
                }
            });
        }
    };
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bitmaps exist only on the list path, hence the null checks.
        if(noDataBm != null) noDataBm.recycle();
        if(noNetWorkBm != null) noNetWorkBm.recycle();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible, the manage button shows only if messages are loaded.
        if(isVisibleToUser){
            if(sys.size() != 0){
                if(functionView != null){
                    functionView.setVisibility(View.VISIBLE);
                }
            }else{
                if(functionView != null){
                    functionView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滑动条滑到最底部，加载更多
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            if(view.getLastVisiblePosition()==(view.getCount()-1)){
                onLoadMore();
            }
        }
    }
    
    /**
     * @see 加载的时候判断如果当前条目数小于已请求的总条数，停止加载。
     */
    public void onLoadMore(){
        // Requests more only when the last page was full, for example 40 rows at page 2. With
        // fewer rows, such as 12 at page 1, it shows the fully-loaded text and lowers pageIndex
        // only if it is above 1.
        if(!isLoadMore){ //是否在获取加载数据
            footerHeaderView.setVisibility(View.VISIBLE);
            if(sys.size() == pageSize*pageIndex){    //是否需要加载更多数据
                isLoadMore = true;
                pageIndex++;
                messageRun.run();
                animation1.start();
                footerImgView.setVisibility(View.VISIBLE);
                footerTextView.setText("加载中");
            }else if(sys.size() < pageSize*pageIndex){ 
                if(pageIndex > 1) {
                    pageIndex--;
                }
                footerTextView.setText("已经全部加载完毕");
                footerImgView.setVisibility(View.GONE);
            }
        }
    }
    
}
