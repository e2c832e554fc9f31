/*
 * Shows the signed-in user's published posts in a paged pull-to-refresh list under a profile
 * header, with a manage mode for selecting and deleting posts. onCreate builds the views, then
 * getData starts loadRun for the first page of posts and authorRun for the profile. Refresh,
 * reaching the bottom of the list, and tapping the retry hint all call loadRun again. These paths
 * share cards, pageIndex, the isLoading/isLoadMore flags and error, and each finished load calls
 * accessState. Deleting builds a JSON body from the adapter's selected ids and asks for
 * confirmation; deleteRun posts it, and on success reloads page one and leaves manage mode.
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
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.adapter.CardAdapter;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.HeaderView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.PulltoRefreshListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的发布
 */
@SuppressLint({ "NewApi", "InflateParams" }) public class MyReleasedActivity extends Activity implements View.OnClickListener, PulltoRefreshListener, AbsListView.OnScrollListener {

	// 页统计名称
	private String mPageName = "MyReleasedActivity";

	// 发布的脑洞适配器
	private CardAdapter adapter;

	// 环境上下文
	private Context mContext;

	// 加载视图
	private LoadingListView cardList;

	// 当前页码，每页10条
	private int pageIndex = 1, pageSize = 10;

	// 作者信息布局视图
	private View authorTopLayout, maskLayout;

	// 作者头像及会员标识
	private ImageView authorImg, mVipView;

	private TextView authorSignatureView, authorName;
	
	// 头像大小
	private int avatarSize;

	// 存储发布的脑洞
	private List<CardDetailEntity> cards = new ArrayList<CardDetailEntity>();

	// 获取的数据是否为空所给出的提示布局视图，展示图片，提示文字
	private View hintLayout, bottomLayout;

	// Shows noNetWorkBm when a load fails while the list is empty.
	private ImageView hintImg;

	// functionName is the header button that switches between 管理 and 取消; it is hidden when no
	// posts are loaded.
	private TextView hintText, functionName;
	
	// 加载动画
    private AnimationDrawable footerAnimation;
    
    // 弹出dialog
    private AlertDialog dlg, loadingDlg;

	// 标记获取发布的脑洞数据类型
	private int type = 1;
	
	// Select-all box; it is also passed to the adapter.
	private CheckBox selectCheckBox;
	
	// 无网络标记，1表示无网络
	private int error;

	// 提示图片大小
	private int bmSize;

	// 无网络无数据提示图片
	private Bitmap noDataBm, noNetWorkBm;

	// 显示布局加载状态
	private HeaderView mHeaderView = null;

	// 滚动初始化
	private Scroller mScroller = null;

	private LayoutInflater layoutInflater;

	// 底部加载
	private View footerView, footerHeaderView;

	private ImageView footerImgView;

	private TextView footerTextView;

	// 管理模式下的列表底部视图
	private View footView;

	// One toast, made once, is reused for the frozen-account notice; toastText is its text view.
	private Toast toast;

	private TextView toastText;

	// 标记是否正在加载数据
	private boolean isLoading = true;

	// 标记是否加载更多
	private boolean isLoadMore = false;

	// 无数据、无网络提示
	private String noNetWorkStr, noDataStr;

	// 定义handler类型，为dialog隐藏及停止刷新提供支持
	private Handler handler = new Handler() {

		// Message 1 dismisses the loading dialog and message 2 ends the pull-to-refresh;
		// dissDialog and accessState post both with a 1000 ms delay.
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 1:
					loadingDlg.dismiss();
					break;
				case 2:
					cardList.stopRefresh();
					break;
			}
		}

	};

	// 判别显示的是取消还是管理
	private boolean isSelect = true;
	
	// Request body built by the delete click and read later by deleteRun once the dialog is
	// confirmed.
	private String json = "";

	// Views must exist before getData runs, because the network callbacks write into them and into
	// the adapter.
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_released_layout);

		((TextView) findViewById(R.id.rendavan_header_name)).setText("我发的脑洞");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.function_layout).setOnClickListener(this);
		functionName = (TextView) findViewById(R.id.function_name);
		functionName.getPaint().setFakeBoldText(true);
		functionName.setText("管理");

		mContext = MyReleasedActivity.this;

		toast = MethodUtil.getToast(this);
		toastText = (TextView) toast.getView().findViewById(R.id.toast_text);
		
		avatarSize = (int) getResources().getDimension(R.dimen.theme_avatar_size);

		bmSize = (int) (getResources().getDimension(R.dimen.no_hint_bm_size));

		// 初始化提示
		noNetWorkStr = getResources().getString(R.string.no_network_hint);
		noDataStr = "你还没有发布帖子，请去发第一张贴吧！";

		// 无网络无数据提示逻辑
		noDataBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_data_hint);
		// The decoded bitmap is replaced by a bmSize by bmSize copy; the reference is reassigned,
		// and onDestroy recycles only the resized copy.
		noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);

		noNetWorkBm = BitmapFactory.decodeResource(getResources(), R.drawable.no_network_hint);
		noNetWorkBm = MethodUtil.resizeImage(noNetWorkBm, bmSize, bmSize);

		initView();

		// 获取数据逻辑
		getData();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		layoutInflater = LayoutInflater.from(this);

		// 提示视图
		hintLayout = findViewById(R.id.hint_layout);
		hintLayout.setOnClickListener(this);
		hintImg = (ImageView) findViewById(R.id.hint_img);
		hintText = (TextView) findViewById(R.id.hint_text);
		
		selectCheckBox = (CheckBox) findViewById(R.id.all_select);
		findViewById(R.id.delete).setOnClickListener(this);
		
		maskLayout = findViewById(R.id.mask_layout);

		// Rebuilds the adapter's delete list from scratch on every toggle. Checking adds the id of
		// every loaded card, so 12 loaded cards give 12 ids; posts on pages not yet fetched are
		// not included.
		selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override public void onCheckedChanged(CompoundButton select, boolean isAll) {
				adapter.setClickItem(false);
				adapter.getDeleteList().clear();
				if(isAll) {
					select.setButtonDrawable(R.drawable.select_yes);
					for(int i = 0 ;i < cards.size(); i++) { 
						adapter.getDeleteList().add(cards.get(i).getId());
					}
				}else {
					select.setButtonDrawable(R.drawable.select_no);
					adapter.getDeleteList().clear();
				}
				adapter.setAll(isAll);
				adapter.notifyDataSetChanged();
			}
		});
		
		bottomLayout = findViewById(R.id.bottom_layout);

		cardList = (LoadingListView) findViewById(R.id.released_list);

		// The profile block is added as a header before initHeaderView adds the refresh
		// HeaderView, so the refresh header sits below the profile block.
		authorTopLayout = layoutInflater.inflate(R.layout.author_top_layout, null);

		authorSignatureView = (TextView) authorTopLayout.findViewById(R.id.author_signature);
		
		authorImg = (ImageView) authorTopLayout.findViewById(R.id.author_img);
		mVipView = (ImageView) authorTopLayout.findViewById(R.id.vip_img);
		authorName = (TextView) authorTopLayout.findViewById(R.id.author_name);

		cardList.addHeaderView(authorTopLayout);

		initHeaderView(this);
		initFooterView(this);

		// The adapter gets the same cards list, so appends and clears made by loadRun reach it
		// directly.
		adapter = new CardAdapter(this, cards, selectCheckBox);
		
		cardList.setAdapter(adapter);

		cardList.setOnScrollListener(this);
		
		// Made once here, but only attached to the list while manage mode is on.
		footView = LayoutInflater.from(mContext).inflate(R.layout.my_release_list_footview, null);
	}

	/**
	 * 初始化用户信息
	 */
	private void initAuthor() {

		// Called only from authorRun's success callback, which sets author first, so author is
		// non-null here.
		if(author.getSignature() != null) {
			authorSignatureView.setText(author.getSignature());
		}
		
		// 设置昵称
		authorName.setText(author.getNickName());

		// 设置头像
		if(author.getAvatar() != null) {

			// 显示配置
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_test)
			.showImageOnFail(R.drawable.user_test).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

			// 显示头像
			ImageLoader.getInstance().displayImage(author.getAvatar(), authorImg, options, new ImageLoadingListener() {

				@Override public void onLoadingStarted(String imageUri, View view) {

				}

				@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				// The loaded bitmap goes through getIconBitmap at avatarSize square and replaces
				// what the loader displayed.
				@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					ImageView imgView = (ImageView) view;
					loadedImage = MethodUtil.getIconBitmap(loadedImage, avatarSize, avatarSize);
					imgView.setImageBitmap(loadedImage);
				}

				@Override public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}
		
		// The VIP badge shows only when the signed-in user's special mark is non-empty and is not
		// "0".
		if(!TextUtils.isEmpty(MethodUtil.user.getSpecialMark()) && !"0".equals(MethodUtil.user.getSpecialMark())){ 
            mVipView.setVisibility(View.VISIBLE);  
        }else {  
          mVipView.setVisibility(View.GONE);  
        } 
	}

	/**
	 * Description:初始化顶部
	 */
	private void initHeaderView(Context context) {
		// Gives the list its HeaderView and a decelerating Scroller, and registers this activity
		// so the list calls onRefresh.
		mHeaderView = new HeaderView(context);
		cardList.addHeaderView(mHeaderView);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		cardList.setmScroller(mScroller);
		cardList.setmHeaderView(mHeaderView);
		cardList.setListener(this);
	}

	/**
	 * Description:初始化底部
	 */
	private void initFooterView(Context context) {
		footerView = LayoutInflater.from(context).inflate(R.layout.footer_header, null);
		footerImgView = (ImageView) footerView.findViewById(R.id.pull_icon);
		footerTextView = (TextView) footerView.findViewById(R.id.pull_text);
		footerImgView.setImageResource(R.drawable.rf_anim);
		// The drawable must be read after setImageResource so the cast gets the rf_anim animation;
		// onLoadMore starts it.
		footerAnimation = (AnimationDrawable) footerImgView.getDrawable();
		footerHeaderView = footerView.findViewById(R.id.header_content);
		cardList.addFooterView(footerView);
	}

	// Page tracking is reported to both analytics agents here and closed in onPause under the same
	// page name.
	@Override protected void onResume() {
		super.onResume();

		// 页统计
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, mPageName);
	}

	@Override protected void onPause() {
		super.onPause();

		// 页统计
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}

	/**
	 * 获取最新发布的脑洞
	 */
	private void getData() {
		
		// cards is always empty when onCreate calls this, so the first page is always requested;
		// the profile is fetched every time.
		if(cards.size() == 0) {
			loadRun.run();
		}
		
		authorRun.run();
	}
	
	@Override public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back:
				onBackPressed();
				break;
				
			case R.id.function_layout :
				// 判断账号状态
				if(MethodUtil.user != null && MethodUtil.isFreeze()) {
					MethodUtil.showFreezeToast(toastText, toast, MyReleasedActivity.this);
				}else {
					// isSelect true means the button currently reads 管理. Each branch adds or
					// removes footView exactly once, which keeps the footer in step with the mode.
					if(isSelect) {
						isSelect = false;
						functionName.setText("取消");
						adapter.setCanSelect(true);
						bottomLayout.setVisibility(View.VISIBLE);
						cardList.addFooterView(footView);
					}else {
						adapter.setCanSelect(false);
						isSelect = true;
						functionName.setText("管理");
						cardList.removeFooterView(footView);
						bottomLayout.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
				}
				break;
				
			case R.id.delete_yes_view :
				deleteRun.run();
				// deleteRun only starts an async request, so the dialog closes at once; cancelling
				// also fires the dismiss listener that hides the mask.
				dlg.cancel();
				break;
				
			case R.id.delete_cancel: 
				dlg.cancel();
				break;
				
			case R.id.delete: 
				// An empty selection does nothing. Each id is quoted, so the list [5, 9] gives
				// "5","9" and the body {"request":{"topiceIds":["5","9"]}}.
				if(adapter.getDeleteList().size() > 0) {
					String casdsId = "";
					for(int i = 0 ;i < adapter.getDeleteList().size(); i ++) {
						casdsId =casdsId + "\"" + adapter.getDeleteList().get(i) + "\"";
						if(i != (adapter.getDeleteList().size() - 1)) {
							casdsId = casdsId + ",";
						}
					}
					json = "{ \"request\":{ \"topiceIds\":[" + casdsId + "]}}";
					creatDialog();
				}
				
				break;

			case R.id.hint_layout:
				// A retry is possible only after a failed empty load set error. It shows a loading
				// dialog over the hint and reloads the current page.
				if(error != 0) {
					error = 0;
					isLoading = true;
					isLoadMore = false;
					loadingDlg  = MethodUtil.creatDialog(this, hintLayout);
					loadRun.run();
				}

				break;
		}

	}

	// Ignored while a load is running. Starting again at page 1 with isLoadMore false makes
	// onResponse clear cards before adding.
	@Override public void onRefresh() {
		if(!isLoading && !isLoadMore) {
			
			isLoading = true;
			isLoadMore = false;
			pageIndex = 1;

			loadRun.run();

		}
	}

	@Override public void onLoadMore() {
		if(!isLoading && !isLoadMore) {
			
			footerHeaderView.setVisibility(View.VISIBLE);
			
			// A full last page means more may exist. With pageSize 10 and pageIndex 2, 20 cards
			// request page 3, while 17 cards show the end-of-list text. isLoadMore set to true
			// blocks re-entry until a callback clears it.
			if(cards.size() == (pageSize * pageIndex)) {
				isLoading = false;
				isLoadMore = true;
				pageIndex++;
				
				loadRun.run();
				footerAnimation.start();
				footerImgView.setVisibility(View.VISIBLE);
				footerTextView.setText("加载中");
			}else if(cards.size() < (pageSize * pageIndex)) {
				footerTextView.setText("已经全部加载完毕");
				footerImgView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when scrolling stops with the last adapter position visible; header and footer
		// views count in getCount.
		if(scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
			onLoadMore();
		}
	}
	
	/**
	 * 获取发布的脑洞数据
	 */
	private Runnable loadRun = new Runnable() {

		@Override public void run() {
			// 获取发布的脑洞
			OkHttpClientService.getAsyn("http://api.example/am-v30/api/MyPublishTopics/" + type + "/" + pageIndex + "/" + pageSize + "/"
							+ (MethodUtil.user != null ? MethodUtil.user.getToken() : ""),
					new ResultCallback<ResponseObject<List<CardDetailEntity>>>() {

						@Override public void onError(Request request, Exception e) {
							// Undoes the increment from onLoadMore so the next attempt asks for
							// the same page again.
							if(isLoadMore) {
								pageIndex--;
							}
							isLoading = false;
							isLoadMore = false;

							hintLayout.setTag(cards.size());
							// The no-network hint and the retry flag are used only when nothing is
							// loaded; otherwise the loaded posts stay visible.
							if(cards.size() == 0) {
								hintLayout.setVisibility(View.VISIBLE);
								hintImg.setImageBitmap(noNetWorkBm);
								hintText.setText(noNetWorkStr);
								error = 1;
							} else {
								hintLayout.setVisibility(View.GONE);
							}
							accessState();
						}

						@Override public void onResponse(ResponseObject<List<CardDetailEntity>> response) {
							
							// A first load or refresh replaces the list; a load-more appends to
							// it.
							if(!isLoadMore) {
								cards.clear();
							}
							
							// A null result leaves cards unchanged, which after a refresh means
							// empty.
							if(response.getResponse().getResult() != null) {
								for(int i = 0; i < response.getResponse().getResult().size(); i++) {
									cards.add(response.getResponse().getResult().get(i));
								}
								
								adapter.setList(cards);
								adapter.notifyDataSetChanged();
							}

							isLoading = false;
							isLoadMore = false;

							hintLayout.setTag(cards.size());
							// With no posts there is nothing to manage, so the manage button and
							// delete bar are hidden.
							if(cards.size() == 0) {
								functionName.setVisibility(View.GONE);
								bottomLayout.setVisibility(View.GONE);
							} else {
								hintLayout.setVisibility(View.GONE);
								functionName.setVisibility(View.VISIBLE);
								
								// A short page marks the end. For example, pageIndex 2 with 14
								// cards is below 20, so the footer reads 已经全部加载完毕.
								if(cards.size() < (pageSize * pageIndex)) {
									footerHeaderView.setVisibility(View.VISIBLE);
									footerTextView.setText("已经全部加载完毕");
									footerImgView.setVisibility(View.GONE);
								}
							}
							accessState();
						}
					});
		}
	};
	
	private Runnable deleteRun = new Runnable() {
		
		// Posts the body built by the delete click along with the token; failures are ignored and
		// the selection is kept.
		@Override public void run() {
			// 删除选中的脑洞
			OkHttpClientService.postJson("http://api.example/am-v30/api/DeleteMyTopics_v2/" + MethodUtil.user.getToken(), json, new ResultCallback<ResponseObject<List<CardDetailEntity>>>() {
				
						@Override public void onError(Request request, Exception e) {
	
						}
	
						@Override public void onResponse(ResponseObject<List<CardDetailEntity>> response) {
							// Clears the selection, reloads from page 1 so the deleted posts drop
							// out, and leaves manage mode the same way the cancel branch of the
							// manage click does.
							if(response.getResponse().isSuccess()) {
								adapter.getDeleteList().clear();
								adapter.setDelInit(true);
								// 重新加载数据
								pageIndex = 1;
								loadRun.run();
								
								adapter.setCanSelect(false);
								isSelect = true;
								
								functionName.setText("管理");
								cardList.removeFooterView(footView);
								bottomLayout.setVisibility(View.GONE);
							}
						}
			});
		}
	};
	
	private UserEntity author;
	
	private Runnable authorRun = new Runnable() {
		
		@Override public void run() {
			// 获取作者信息数据
			if(MethodUtil.user != null) {
				// Runs only for a signed-in user; errors leave the header as it is.
				OkHttpClientService.getAsyn("http://api.example/am-v30/api/GetAuthorInfo/" + MethodUtil.user.getId() + "/" +MethodUtil.user.getToken(), new ResultCallback<ResponseObject<UserEntity>>() {
	
							@Override public void onError(Request request, Exception e) {
	
							}
	
							@Override public void onResponse(ResponseObject<UserEntity> response) {
								// Every level of the response is checked before use, and
								// initAuthor runs only when a profile arrived.
								if(response != null && response.getResponse() != null && response.getResponse().getResult() != null) {
									author = response.getResponse().getResult();
									// 初始化作者信息
									initAuthor();
								}
							}
				});
			}
		}
	};
	
	/**
	 * 弹出dialog
	 */
	private void creatDialog() {
		// The custom layout is set after show() so that it replaces the content the dialog puts in
		// place when shown. The dialog cannot be cancelled by the user, so it closes only through
		// its two buttons, which route back to onClick.
		dlg = new AlertDialog.Builder(this, R.style.loadingdialog).create();
		dlg.show();
		dlg.setCancelable(false);
		
		View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
		view.findViewById(R.id.delete_yes_view).setOnClickListener(this);
		view.findViewById(R.id.delete_cancel).setOnClickListener(this);
		dlg.setContentView(view);
		
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override public void onDismiss(DialogInterface dialog) {
				maskLayout.setVisibility(View.GONE);
			}
		});
		
		// The mask dims the screen while the dialog is open; the dismiss listener hides it again.
		maskLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 启用Handler机制隐藏dialog
	 */
	private void dissDialog() {
		// Dismissal happens one second later through handler message 1, and only if the dialog is
		// still showing.
		if (loadingDlg.isShowing()) {
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	/**
	 * 获取数据完成后，对各种状态进行处理
	 */
	private void accessState() {
		// Both load callbacks clear isLoading before calling this, so the refresh stop is always
		// scheduled. The list is hidden only for an empty failed load, leaving the retry hint in
		// view.
		if(!isLoading) {
			handler.sendEmptyMessageDelayed(2, 1000);
		}

		if(hintLayout != null) {
			if(cards.size() == 0 && error == 1) {
				cardList.setVisibility(View.GONE);
			} else {
				cardList.setVisibility(View.VISIBLE);
			}
		}

		if(loadingDlg != null) {
			dissDialog();
		}
	}

	/**
	 * Activity结束
	 */
	@Override protected void onDestroy() {
		// Frees the two resized hint bitmaps and drops the references so they are not reused.
		super.onDestroy();

		// 判断图片是否回收
		if(noDataBm != null) {
			noDataBm.recycle();
			noDataBm = null;
		}

		if(noNetWorkBm != null) {
			noNetWorkBm.recycle();
			noNetWorkBm = null;
		}
	}
	
}
