/*
 * Drives the "my" tab of the home screen: a profile card with counters, a switch between a
 * community panel and a shop-orders panel, a daily sign-in button with a calendar dialog, and an
 * experience-task panel that covers the page. onCreateView inflates the layout once and wires the
 * views and click handling. onResume then either resets everything to a logged-out look or fires a
 * batch of asynchronous requests. Their callbacks fill shared fields (counts, bind state, sign-in
 * dates, sign-in status, task status) and redraw the views from them. Nearly every request and
 * action reads the global MethodUtil.user, so the request runnables are only started while it is
 * non-null.
 */
package com.rendavan.activity.personal;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.UpgradeDialog;
import com.rendavan.activity.daily.TaskActivity;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.activity.login.RegisterActivity;
import com.rendavan.activity.post.PostInterfaceActivity;
import com.rendavan.activity.setting.SettingActivity;
import com.rendavan.activity.shop.ShopWebActivity;
import com.rendavan.entity.MemberLevel;
import com.rendavan.entity.MyActionCounts;
import com.rendavan.entity.Sign;
import com.rendavan.entity.SigninStatus;
import com.rendavan.entity.TaskIntegral;
import com.rendavan.entity.TaskIntegralStatus;
import com.rendavan.entity.TaskIntegrals;
import com.rendavan.entity.ThirdApp;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.IntegralStatusUtil;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.NoScrollViewPage;
import com.rendavan.widget.SignCalendar;
import com.rendavan.widget.progressbar.RoundCornerProgressBar;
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
 * One click listener serves every tappable view in the layout; onClick dispatches on the view id.
 */
@SuppressLint({"InflateParams", "ResourceAsColor"})
public class PersonCenterFragment extends Fragment implements View.OnClickListener {
	// Root view, inflated once and reused when the fragment's view is recreated; every
	// findViewById lookup goes through it.
	private View mView;
	private TextView mNickNameView, mSignatureView;
	private ImageView mAvatarView,mMessageImgView;
	private ImageView mVipView;
	private View mLoginRegisterView;
	private View mHintView;
	private TextView mGreatView, mMyFieldView, mTopicsCountView;
	private MyActionCounts mMyCounts;
	// Pixel size read from a dimension resource in initView; the loaded avatar bitmap is scaled to
	// a square of this size.
	private int mAvatarSize;
	private ImageView mMessageStatusImg;
	private ImageView mImStatusImg;
	// True while the last unread-comment count was above zero; tapping the comment entry sends the
	// mark-read request only when this is set.
	private boolean mIsReadUn;
	private ImageView mIntegralAvatarView;
	private ImageView mIntegralVipView;
	private TextView mIntegralNickNameView;
	private TextView mIntegralSignatureView;

	private View mTabLayout;
	private View mUserPersonCenterLayout;                       //用户信息个人中心
	private View mShoppingPersonCenterLayout;                   //商城个人中心
	private View mSelectShoppingView;                           //选择商城
	private TextView mSelectShopingTextView;
	private View mSelectShopingLine;
	private View mSelectCardView;                               //选择用户信息
	private TextView mSelectCardTextView;
	private View mSelectCardLine;

	private ImageView mWXStatusImg;
	private ImageView mWBStatusImg;
	private ImageView mQQStatusImg;
	private ThirdApp mThirdApp;
	private Toast mToast; //通用的Toast
	private TextView mToastTextView;

	// Page key reported to both analytics agents in onResume and onPause; the start and end calls
	// must use the same string.
	private String mPageName = "PersonCenterFragment";

	private View mSignInView;
	private TextView mSignInTextView;
	private ImageView mSignInImageView;
	// Latest sign-in state from the server. It stays null until the status or sign-in request
	// answers, and creatDialog and initSignView dereference it, so every path that reaches them
	// checks it or sets it first.
	private SigninStatus mSigninStatus;
	private AlertDialog mSignDialog;
	private TextView mIntegralView;
	private TextView mMaxiIntegralView;
	private RoundCornerProgressBar mIntegralPB;
	private TextView mLvView;
	private NoScrollViewPage mViewPage;
	// Member level taken from mSigninStatus each time that field is replaced; initSignView reads
	// the level bounds, code and name from it.
	private MemberLevel mLv;
	private ScrollView mScrollView;


	// Buttons in the experience panel's task list. Their labels and backgrounds come from
	// updateTextView, and their clicks check mTaskIntegralStatus before doing anything.
	private TextView mBindTaskView;
	private TextView mShareTaskView;
	private TextView mContributeTaskView;
	private TextView mCommentTaskView;
	private TextView mPostCardTaskView;
	private TextView mSignTaskView;
	private TextView mReportTaskView;
	// Rebuilt from scratch on every task-list response. Each getter stays null for a task type the
	// server did not return, and the matching button then ignores taps.
	private TaskIntegralStatus mTaskIntegralStatus;

	// Month and year of the current month as reported by the server; these initial values are used
	// only if the dialog opens before the month request answers.
	private int mMonth = 1;
	private int mYear  = 2017;
	private int indexMonth;                     //日历显示的月份
	private int indexYear;                      //日历显示的年份

	// Second set of level widgets shown inside the experience panel; initSignView keeps them in
	// step with the card's own level bar.
	private TextView mIntegralTaskIntegralView;
	private TextView mIntegralTaskMaxiIntegralView;
	private RoundCornerProgressBar mIntegralTaskPB;
	private TextView mIntegralTaskLvView;
	private TextView mHeaderName;
	private View mIntegralTaskView;

	// Holds this month's signed-in dates followed by last month's. Each month response replaces
	// the whole list, and it is marked on every calendar page the dialog shows.
	private List<String> mSignInDateList = new ArrayList<>();   //签到日期列表
	// True while the experience-task panel covers the page; it changes what the header button and
	// onBack do.
	private boolean isShowIntegralTask;
	private ImageView mSettingImg;
	private View mSignLayout;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Because the inflated tree is kept in mView, a recreated view gets the same views back,
		// and initialization and listener wiring run only once. initView must run before
		// initOnClickListener, which uses fields it assigns, such as the tab views and task
		// buttons.
		if (inflater != null && mView == null) {
			mView = inflater.inflate(R.layout.person_center_layout, null);
			initView();
			initOnClickListener();
		}
		return mView;

	}


	private void initOnClickListener() {
		mView.findViewById(R.id.my_tast).setOnClickListener(this);
		mView.findViewById(R.id.my_cards).setOnClickListener(this);
		mView.findViewById(R.id.my_follow).setOnClickListener(this);
		mView.findViewById(R.id.my_follow_author).setOnClickListener(this);
		mView.findViewById(R.id.drafts).setOnClickListener(this);
		mView.findViewById(R.id.my_collection).setOnClickListener(this);
		mView.findViewById(R.id.about_my_comment).setOnClickListener(this);
		mView.findViewById(R.id.my_fans).setOnClickListener(this);
		mView.findViewById(R.id.my_comment).setOnClickListener(this);
		mView.findViewById(R.id.social_bind).setOnClickListener(this);
		mView.findViewById(R.id.user_update).setOnClickListener(this);
		mView.findViewById(R.id.my_private_letter).setOnClickListener(this);
		mView.findViewById(R.id.back).setOnClickListener(this);
		mView.findViewById(R.id.function_layout).setOnClickListener(this);
		mSelectCardView.setOnClickListener(this);
		mSelectShoppingView.setOnClickListener(this);

		mView.findViewById(R.id.sign).setOnClickListener(this);
		mView.findViewById(R.id.experience_layout).setOnClickListener(this);
		mSignTaskView.setOnClickListener(this);
		mPostCardTaskView.setOnClickListener(this);
		mCommentTaskView.setOnClickListener(this);
		mContributeTaskView.setOnClickListener(this);
		mShareTaskView.setOnClickListener(this);
		mBindTaskView.setOnClickListener(this);
		mReportTaskView.setOnClickListener(this);
		mView.findViewById(R.id.web_integral).setOnClickListener(this);
		mView.findViewById(R.id.question_mark_layout).setOnClickListener(this);
		mView.findViewById(R.id.login).setOnClickListener(this);
		mView.findViewById(R.id.register).setOnClickListener(this);
		mView.findViewById(R.id.payment).setOnClickListener(this);
		mView.findViewById(R.id.shipment).setOnClickListener(this);
		mView.findViewById(R.id.receive).setOnClickListener(this);
		mView.findViewById(R.id.shop_return).setOnClickListener(this);
		mView.findViewById(R.id.catalogue).setOnClickListener(this);
		mView.findViewById(R.id.address).setOnClickListener(this);
		mView.findViewById(R.id.collection).setOnClickListener(this);

	}

	/**
	 * 更新个人信息，我的等状态
	 */
	private void initMyActionCounts() {
		// Praise counts of 10000 or more are shown in units of ten thousand with the 万 suffix,
		// using integer division: 12345 becomes "1万", while 9999 stays "9999". Nothing changes
		// when no counts have arrived yet.
		if (mMyCounts != null) {
			int great = mMyCounts.getPraiseCount();
			String greatStr = "";
			if (mMyCounts.getPraiseCount() > 9999) {
				great = great / 10000;
				greatStr = great + "万";
			} else {
				greatStr = great + "";
			}
			mGreatView.setText(greatStr);
			mMyFieldView.setText(mMyCounts.getFollowThemeCount() + "");
			mTopicsCountView.setText(mMyCounts.getTopicsCount() + "");

		}
	}

	/**
	 * 初始化个人信息界面控件
	 */
	private void initView() {
		// Every lookup below runs against the tree inflated in onCreateView, so this must run
		// after inflation.
		mAvatarSize = (int) getContext().getResources().getDimension(R.dimen.child_img_h);
		mMessageStatusImg = (ImageView) mView.findViewById(R.id.about_my_comment_status_img);
		mImStatusImg = (ImageView) mView.findViewById(R.id.im_status_img);
		mUserPersonCenterLayout = mView.findViewById(R.id.user_person_center_layout);
		mShoppingPersonCenterLayout = mView.findViewById(R.id.shopping_person_center_layout);

		mNickNameView = (TextView) mView.findViewById(R.id.nick_name);
		mSignatureView = (TextView) mView.findViewById(R.id.signature);

		mAvatarView = (ImageView) mView.findViewById(R.id.user_pic);
		mVipView = (ImageView) mView.findViewById(R.id.vip_img);
		mLoginRegisterView = mView.findViewById(R.id.login_register);
		mHintView = mView.findViewById(R.id.no_login_hint_layout);

		mGreatView = (TextView) mView.findViewById(R.id.great);
		mMyFieldView = (TextView) mView.findViewById(R.id.my_field);
		mTopicsCountView = (TextView) mView.findViewById(R.id.topics_count);
		mHeaderName = (TextView) mView.findViewById(R.id.rendavan_header_name);
		mHeaderName.setText("我的窝");
		mSettingImg = (ImageView) mView.findViewById(R.id.back_img);

		mSettingImg.setImageResource(R.drawable.ic_setting);

		mMessageImgView = (ImageView) mView.findViewById(R.id.function_img);
		mMessageImgView.setImageResource(R.drawable.message_read);
		mMessageImgView.setVisibility(View.VISIBLE);

		mTabLayout = mView.findViewById(R.id.my_tab_layout);

		mSelectShoppingView = mView.findViewById(R.id.select_shopping);
		mSelectShopingTextView = (TextView) mView.findViewById(R.id.shopping_text);
		mSelectShopingLine = mView.findViewById(R.id.shopping_line);
		mSelectCardView = mView.findViewById(R.id.select_card);
		mSelectCardTextView = (TextView) mView.findViewById(R.id.card_text);
		mSelectCardLine = mView.findViewById(R.id.card_line);

		mWXStatusImg = (ImageView) mView.findViewById(R.id.wx_status);
		mWBStatusImg = (ImageView) mView.findViewById(R.id.wb_status);
		mQQStatusImg = (ImageView) mView.findViewById(R.id.qq_status);

		mSignLayout = mView.findViewById(R.id.sign_layout);
		// The sign-in row keeps the visibility the layout gives it and is shown only when the
		// global experience flag is set; the same flag gates the sign-in status request in
		// onResume.
		if(MethodUtil.experience){
			mSignLayout.setVisibility(View.VISIBLE);
		}
		mSignInView = mView.findViewById(R.id.sign);                        				//签到按钮
		mSignInImageView = (ImageView) mView.findViewById(R.id.sign_image_view);	 		//签到图标
		mSignInTextView = (TextView) mView.findViewById(R.id.sign_text_view);				//签到文字
		mIntegralView = (TextView) mView.findViewById(R.id.integral_text);                  //积分
		mMaxiIntegralView = (TextView) mView.findViewById(R.id.max_integral_text);         //最大积分
		mIntegralPB = (RoundCornerProgressBar) mView.findViewById(R.id.integral_progressbar); //积分进度条
		mLvView = (TextView) mView.findViewById(R.id.experience_textview);                  //等级

		// The shared toast's own text view is kept so callers can change its message and colour
		// before each show.
		mToast = MethodUtil.getToast(getContext());
		mToastTextView = (TextView) mToast.getView().findViewById(R.id.toast_text);

		initIntegralTaskView();
	}

	/**
	 * 初始化经验界面
	 */
	private void initIntegralTaskView() {
		// Looks up the overlay panel and its copy of the profile and level widgets, plus the seven
		// task buttons that initOnClickListener wires later.
		mIntegralTaskView = mView.findViewById(R.id.integral_task_layout);
		mScrollView = (ScrollView) mView.findViewById(R.id.integral_scroll_view);
		mIntegralAvatarView = (ImageView) mView.findViewById(R.id.integral_task_user_pic);
		mIntegralVipView = (ImageView) mView.findViewById(R.id.integral_task_vip_img);
		mIntegralNickNameView = (TextView) mView.findViewById(R.id.integral_task_nick_name_text_view);
		mIntegralSignatureView = (TextView) mView.findViewById(R.id.integral_task_signature_text_view);
		mIntegralTaskIntegralView = (TextView) mView.findViewById(R.id.integral_task_integral_text);
		mIntegralTaskMaxiIntegralView = (TextView) mView.findViewById(R.id.integral_task_max_integral_text);
		mIntegralTaskPB = (RoundCornerProgressBar) mView.findViewById(R.id.integral_task_progressbar);
		mIntegralTaskLvView = (TextView) mView.findViewById(R.id.integral_task_experience_text_view);

		mSignTaskView = (TextView) mView.findViewById(R.id.SignTaskView);
		mPostCardTaskView = (TextView) mView.findViewById(R.id.PostCardTaskView);
		mCommentTaskView = (TextView) mView.findViewById(R.id.CommentTaskView);
		mContributeTaskView = (TextView) mView.findViewById(R.id.ContributeTaskView);
		mShareTaskView = (TextView) mView.findViewById(R.id.ShareTaskView);
		mBindTaskView = (TextView) mView.findViewById(R.id.BindTaskView);
		mReportTaskView = (TextView) mView.findViewById(R.id.ReportTaskView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_tast:
			Intent intent2 = new Intent(getContext(), MyTaskActivity.class);
			getContext().startActivity(intent2);
			break;
		// 我发布的
		case R.id.my_cards:
			Intent intent1 = new Intent(getContext(), MyReleasedActivity.class);
			getContext().startActivity(intent1);
			break;
		// 我关注的
		case R.id.my_follow:
			Intent intent3 = new Intent(getContext(), MyFollowThemeActivity.class);
			getContext().startActivity(intent3);
			break;
		// 收藏贴子
		case R.id.my_collection:
			Intent intent7 = new Intent(getContext(), MyCollectionActivity.class);
			getContext().startActivity(intent7);
			break;
		// 关注作者
		case R.id.my_follow_author:
			Intent intent4 = new Intent(getContext(), MyFollowAuthorActivity.class);
			getContext().startActivity(intent4);
			break;
		// 我的评论
		case R.id.my_comment:
			Intent intent = new Intent(getContext(), MyCommentActivity.class);
			getContext().startActivity(intent);
			break;
		// 关于我的评论
		case R.id.about_my_comment:
			Intent intent9 = new Intent(getContext(), MyMessageActivity.class);
			getContext().startActivity(intent9);
			// Opening the message screen also clears the unread state on the server, but only when
			// the last known unread count was non-zero.
			if (mIsReadUn) {
				mMyCommentReadRun.run();
			}
			break;
		// 绑定第三方
		case R.id.social_bind:
			Intent intent8 = new Intent(getContext(), BindThirdPartyAccountActivity.class);
			getContext().startActivity(intent8);
			break;
		// 我的私信
		case R.id.my_private_letter:
			Intent intent10 = new Intent(getContext(), LetterActivity.class);
			getContext().startActivity(intent10);
			break;
		// 草稿箱
		case R.id.drafts:
			Intent intent11 = new Intent(getContext(), DraftsActivity.class);
			getContext().startActivity(intent11);
			break;
		// 我的粉丝
		case R.id.my_fans:
			Intent intent12 = new Intent(getContext(), MyFansActivity.class);
			getContext().startActivity(intent12);
			break;
		case R.id.user_update:
			// The profile entry goes to login when nobody is signed in and to the user screen
			// otherwise; intent reuses the variable declared in the my_comment case.
			if (MethodUtil.user == null) {
				intent = new Intent(getContext(), LoginActivity.class);
			} else {
				intent = new Intent(getContext(), UserActivity.class);
				
			}
			getContext().startActivity(intent);
			break;
			
		case R.id.back:
			
			// With a user signed in and the experience panel open, the header button acts as back.
			// It hides the panel, restores the settings icon and title, and breaks out before
			// startActivity. The scroll to the top is posted so that it runs after the hidden
			// panel has been laid out.
			if (MethodUtil.user == null) {
				intent = new Intent(getContext(), LoginActivity.class);
			} 	else 	{
				if(isShowIntegralTask){
					mIntegralTaskView.setVisibility(View.GONE);
					mSettingImg.setImageResource(R.drawable.ic_setting);
					mHeaderName.setText("我的窝");
					isShowIntegralTask = false;
					mScrollView.post(new Runnable() {
						public void run() {
							//滚动到顶部
							mScrollView.fullScroll(ScrollView.FOCUS_UP);
						}
					});
					break;
				}
				intent = new Intent(getContext(), SettingActivity.class);

			}
			getContext().startActivity(intent);
			break;

		case R.id.function_layout:
			if (MethodUtil.user == null) {
				intent = new Intent(getContext(), LoginActivity.class);
			} else {
				intent = new Intent(getContext(), MessageActivity.class);
			}
			getContext().startActivity(intent);
			break;

		case R.id.register:
			intent = new Intent(getContext(), RegisterActivity.class);
			// The register screen is opened with activity_type set to "register".
			intent.putExtra("activity_type", "register");
			getContext().startActivity(intent);
			break;
		case R.id.login:				//登陆
			intent = new Intent(getContext(), LoginActivity.class);
			getContext().startActivity(intent);
			break;
		// The two tabs exclude each other: the chosen panel is shown and the other hidden, and the
		// label colours and underlines swap to mark the selection. onResume repeats this logic to
		// keep whichever tab was showing.
		case R.id.select_card:			//选择会员信息
			mShoppingPersonCenterLayout.setVisibility(View.GONE);
			mUserPersonCenterLayout.setVisibility(View.VISIBLE);
			mSelectCardTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
			mSelectShopingTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_gray));
			mSelectShopingLine.setVisibility(View.GONE);
			mSelectCardLine.setVisibility(View.VISIBLE);
			break;
		case R.id.select_shopping:	 	//选择订单信息
			mUserPersonCenterLayout.setVisibility(View.GONE);
			mShoppingPersonCenterLayout.setVisibility(View.VISIBLE);
			mSelectShopingTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
			mSelectCardTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_gray));
			mSelectCardLine.setVisibility(View.GONE);
			mSelectShopingLine.setVisibility(View.VISIBLE);
			break;
		case R.id.payment:				//待付款
			// Shop order pages open in a web activity. The user token is appended to the page
			// address, and the type parameter selects which order list the page shows.
			intent = new Intent(getContext(),ShopWebActivity.class);
			intent.putExtra("url", "http://shop.example:6060/rendavan-mobile-eshop/order/personOrder?token=" + MethodUtil.user.getToken() + "&type=6");
			getContext().startActivity(intent);
			break;
		case R.id.shipment:				//待发货
			intent = new Intent(getContext(),ShopWebActivity.class);
			intent.putExtra("url", "http://shop.example:6060/rendavan-mobile-eshop/order/personOrder?token=" + MethodUtil.user.getToken() + "&type=3");
			getContext().startActivity(intent);
			break;
		case R.id.receive:				//待收货
			intent = new Intent(getContext(),ShopWebActivity.class);
			intent.putExtra("url", "http://shop.example:6060/rendavan-mobile-eshop/order/personOrder?token=" + MethodUtil.user.getToken() + "&type=4");
			getContext().startActivity(intent);
			break;
		case R.id.shop_return:			//退货
			intent = new Intent(getContext(),ShopWebActivity.class);
			// Unlike the other shop entries, the returns page is opened without a token.
			intent.putExtra("url", "http://shop.example:6060/rendavan-mobile-eshop/order/myRefund");
			getContext().startActivity(intent);
			break;
		case R.id.catalogue:			//全部订单
			intent = new Intent(getContext(),ShopWebActivity.class);
			intent.putExtra("url", "http://shop.example:6060/rendavan-mobile-eshop/order/myOrder?token=" + MethodUtil.user.getToken());
			getContext().startActivity(intent);
			break;
		case R.id.address:				//收获地址
			intent = new Intent(getContext(),ShopWebActivity.class);
			intent.putExtra("url", "http://shop.example:6060/rendavan-mobile-eshop/memberAddress/addresslist?token=" + MethodUtil.user.getToken() + "&immediately=999");
			getContext().startActivity(intent);
			break;
		case R.id.collection:			//我的收藏
			intent = new Intent(getContext(),ShopWebActivity.class);
			intent.putExtra("url", "http://shop.example:6060/rendavan-mobile-eshop/memberCollect/myCollect?token=" + MethodUtil.user.getToken());
			getContext().startActivity(intent);
			break;
		// Both the level bar and the question mark open the experience panel over the page and
		// turn the header button into a back button.
		case R.id.experience_layout:
		case R.id.question_mark_layout:
			mIntegralTaskView.setVisibility(View.VISIBLE);
			isShowIntegralTask = true;
			mSettingImg.setImageResource(R.drawable.ic_back);
			mHeaderName.setText("经验详情");
			break;
		case R.id.sign:					//签到
				// Once today's sign-in is recorded as "true", the button only shows the calendar.
				// Otherwise it sends the sign-in request, whose response opens the dialog itself.
				if(mSigninStatus != null && ("true").equals(mSigninStatus.getIsSignin())) {
					creatDialog();
				} else {
					mSignInRun.run();
				}
			break;
		case R.id.SignTaskView:			//任务区签到
			// Task-area sign-in follows the task list's status rather than mSigninStatus. It opens
			// the calendar only when the task is done and a sign-in status is available, and it
			// does nothing before the task list arrives.
			if (mTaskIntegralStatus != null && mTaskIntegralStatus.getSignin() != null) {
				if ("false".equals(mTaskIntegralStatus.getSignin().getStatus())) {
					mSignInRun.run();
				} else if (mSigninStatus != null) {
					creatDialog();
				}
			}
			break;
		case R.id.PostCardTaskView:		//去发帖
			// Each task button acts only when its task exists in the last task list and its status
			// is exactly "false"; finished tasks and missing data ignore the tap.
			if (mTaskIntegralStatus != null && mTaskIntegralStatus.getHeadHole() != null && "false".equals(mTaskIntegralStatus.getHeadHole().getStatus())) {
				intent = new Intent(getActivity(), PostInterfaceActivity.class);
				startActivity(intent);
			}
			break;
		// Switches the home activity to its second page through two calls on the host, which is
		// cast to RendaVanHomeActivity.
		case R.id.CommentTaskView:		//去评论
			//跳转到贴吧页面
			if (mTaskIntegralStatus != null && mTaskIntegralStatus.getReply() != null && "false".equals(mTaskIntegralStatus.getReply().getStatus())) {
				((RendaVanHomeActivity)getActivity()).pageTab(1);
				((RendaVanHomeActivity)getActivity()).getViewPager().setCurrentItem(1);
			}
			break;
		case R.id.ContributeTaskView:	//去贡献
			if (mTaskIntegralStatus != null && mTaskIntegralStatus.getContribute() != null && "false".equals(mTaskIntegralStatus.getContribute().getStatus())){
				intent = new Intent(getContext(), TaskActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.ShareTaskView:		//去分享
			// Share and report tasks cannot be done from here, so these buttons only show a toast
			// naming where to do them.
			if (mTaskIntegralStatus != null && mTaskIntegralStatus.getShare() != null && "false".equals(mTaskIntegralStatus.getShare().getStatus())) {
				mToastTextView.setText("请进入帖子or任务or课堂中进行分享");
				mToast.show();
			}
			break;
		case R.id.BindTaskView:			//去绑定
            if (mTaskIntegralStatus != null && mTaskIntegralStatus.getBind() != null && "false".equals(mTaskIntegralStatus.getBind().getStatus())) {
				intent = new Intent(getContext(), BindThirdPartyAccountActivity.class);
				getContext().startActivity(intent);
			}
			break;
		case R.id.ReportTaskView:		//去举报
			if (mTaskIntegralStatus != null && mTaskIntegralStatus.getReport() != null && "false".equals(mTaskIntegralStatus.getReport().getStatus())) {
				mToastTextView.setText("请在帖子中进行举报");
				mToast.show();
			}
			break;
		case R.id.web_integral:
			intent = new Intent(getContext(),IntegralWebActivity.class);
			getContext().startActivity(intent);
			break;
		default:
			break;

		}
	}

	// Fetches the personal counters. On a usable response it stores them in mMyCounts and redraws
	// them; errors leave the previous numbers on screen.
	private Runnable mMyActionCountsRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/MyActionCounts_v2/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject<MyActionCounts>>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject<MyActionCounts> response) {
							if (response != null && response.getResponse() != null
                                    && response.getResponse().getResult() != null) {
								mMyCounts = response.getResponse().getResult();
								initMyActionCounts();
							}
						}

					});

		}
	};
	// Chooses between the read and unread message icons from the unread system-message count; any
	// non-zero count shows the unread icon.
	private Runnable mSysUnReardRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/SystemMessageUnRead_v2/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject response) {
							if (response != null && response.getResponse() != null) {
								int count = response.getResponse().getNumber();

								if (count == 0) {
									mMessageImgView.setImageResource(R.drawable.message_read);
								} else {
									mMessageImgView.setImageResource(R.drawable.message_no_read);
								}

							}
						}

					});

		}
	};
	// Fetches which third-party accounts are bound, stores the result in mThirdApp and redraws the
	// three status icons from it.
	private Runnable mIsBindThirdRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/ShowThirdPartyBinding/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject<ThirdApp>>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject<ThirdApp> response) {
							if (response != null && response.getResponse() != null
									&& response.getResponse().getResult() != null) {
								mThirdApp = response.getResponse().getResult();
								updateThidAppView();
							}
						}

					});

		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && MethodUtil.user != null) {
		}

	}
	
	// Runs on every return to the tab, so the profile and all server-backed state are refreshed
	// each time the user comes back.
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);// 统计visitor
		TCAgent.onPageStart(getContext(), mPageName);// 统计visitor
		if (MethodUtil.user != null) {

			// Keeps the tab that was showing: if the shop panel is hidden the community panel is
			// shown, otherwise the shop panel stays. On the first resume this depends on the
			// visibility the layout starts with.
			if(mShoppingPersonCenterLayout.getVisibility() == View.GONE){
				mUserPersonCenterLayout.setVisibility(View.VISIBLE);
				mShoppingPersonCenterLayout.setVisibility(View.GONE);
				mSelectCardTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
				mSelectShopingTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_gray));
				mSelectShopingLine.setVisibility(View.GONE);
				mSelectCardLine.setVisibility(View.VISIBLE);
			}else{
				mUserPersonCenterLayout.setVisibility(View.GONE);
				mShoppingPersonCenterLayout.setVisibility(View.VISIBLE);
				mSelectShopingTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
				mSelectCardTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_gray));
				mSelectCardLine.setVisibility(View.GONE);
				mSelectShopingLine.setVisibility(View.VISIBLE);
			}

            mNickNameView.setText(
                    TextUtils.isEmpty(MethodUtil.user.getNickName()) ? "" : MethodUtil.user.getNickName());
            // An empty signature falls back to a fixed placeholder phrase, in both the profile
            // card and the experience panel.
            mSignatureView.setText(TextUtils.isEmpty(MethodUtil.user.getSignature()) ? "懒癌晚期,什么都没有留下" : MethodUtil.user.getSignature());
            mSignatureView.setVisibility(View.VISIBLE);
            mIntegralSignatureView.setText(TextUtils.isEmpty(MethodUtil.user.getSignature()) ? "懒癌晚期,什么都没有留下" : MethodUtil.user.getSignature());
            mIntegralNickNameView.setText(
                    TextUtils.isEmpty(MethodUtil.user.getNickName()) ? "" : MethodUtil.user.getNickName());

            mLoginRegisterView.setVisibility(View.GONE);
            mHintView.setVisibility(View.GONE);
            mTabLayout.setVisibility(View.VISIBLE);

            // The VIP badge is hidden on both cards when the special mark is null, "0" or empty,
            // and shown for any other value.
            if (MethodUtil.user.getSpecialMark() == null || MethodUtil.user.getSpecialMark().equals("0")
                    || MethodUtil.user.getSpecialMark() != null && MethodUtil.user.getSpecialMark().isEmpty()) {
				mVipView.setVisibility(View.GONE);
				mIntegralVipView.setVisibility(View.GONE);
			} else {
				mVipView.setVisibility(View.VISIBLE);
				mIntegralVipView.setVisibility(View.VISIBLE);
			}

			if (MethodUtil.user.getAvatar() != null) {
				// The placeholder is shown while loading and kept on failure. RGB_565 stores two
				// bytes per pixel instead of the four of ARGB_8888.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.user_test).showImageOnFail(R.drawable.user_test)
						.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageLoader.getInstance().displayImage(MethodUtil.user.getAvatar(), mAvatarView, options,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String arg0, View arg1) {

							}

							@Override
							public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

							}

							@Override
							public void onLoadingComplete(String arg0, View view, Bitmap bm) {
								ImageView iv = (ImageView) view;
								Bitmap iv_bm = MethodUtil.getIconBitmap(bm, mAvatarSize, mAvatarSize);
								iv.setImageBitmap(iv_bm);
								mIntegralAvatarView.setImageBitmap(iv_bm);
							}

							@Override
							public void onLoadingCancelled(String arg0, View arg1) {

							}
						});
			}
			// These requests are independent and their callbacks may arrive in any order. The
			// sign-in status request runs only when the experience flag is set, so mSigninStatus
			// can stay null.
			mMyActionCountsRun.run();
			mIsBindThirdRun.run();
			mSysUnReardRun.run();
			mMonthSignRun.run();
			if(MethodUtil.experience) {
				mSignStatusRun.run();
			}
			mMyCommentUnReadRun.run();
			mTaskStatusRun.run();

		} else {
            // Logged out: both panels are hidden and every user-derived view is reset to a neutral
            // state, including a level-one bar with zero progress, because no requests are sent
            // without a user.
            mUserPersonCenterLayout.setVisibility(View.GONE);
            mShoppingPersonCenterLayout.setVisibility(View.GONE);
            mNickNameView.setText("没有登录的围观群众");
            mLoginRegisterView.setVisibility(View.VISIBLE);
            mSignatureView.setVisibility(View.GONE);
            mHintView.setVisibility(View.VISIBLE);
            mTabLayout.setVisibility(View.GONE);
            mVipView.setVisibility(View.GONE);
            mAvatarView.setImageResource(R.drawable.my_top_pic);
            mMessageImgView.setImageResource(R.drawable.message_read);
            mGreatView.setText("0");
            mMyFieldView.setText("0");
            mTopicsCountView.setText("0");


            mSignInImageView.setVisibility(View.VISIBLE);
            mSignInView.setBackgroundResource(R.drawable.sign_button);
            // The sign-in button stays hidden until a sign-in status response makes it visible
            // again.
            mSignInView.setVisibility(View.GONE);

            mSignInTextView.setText("签到");
            mIntegralView.setText("0");
            mMaxiIntegralView.setText("5");
            mIntegralPB.setProgress(0.0f);
            mLvView.setBackgroundResource(IntegralStatusUtil.getLvDrawable("one"));
            mLvView.setText("Lv." + 1);
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);// 统计visitor
		TCAgent.onPageEnd(getContext(), mPageName);// 统计visitor
	}

	//将评论标记为已读
	private Runnable mMyCommentReadRun = new Runnable() {
		// Marks comments as read on the server; on a non-empty response it broadcasts the
		// comment_status action.
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/MyCommentRead_v2/0/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject response) {
							if (response != null && response.getResponse() != null) {
								Intent intent = new Intent("comment_status");
								getContext().sendBroadcast(intent);
							}

						}
					});
		}
	};

	//获取未读评论数
	public Runnable mMyCommentUnReadRun = new Runnable() {
		// Stores the unread comment count in the global MethodUtil.unReadMessage, then shows the
		// red dot and sets mIsReadUn when the count is above zero. The null check covers a call
		// made before initView has assigned the dot.
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/MyCommentUnRead_v2/0/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject response) {
							if (response != null && response.getResponse() != null) {
								MethodUtil.unReadMessage = response.getResponse().getNumber();
								if (mMessageStatusImg != null) {
									if (MethodUtil.unReadMessage == 0) {
										mMessageStatusImg.setVisibility(View.GONE);
										mIsReadUn = false;
									} else {
										mMessageStatusImg.setVisibility(View.VISIBLE);
										mIsReadUn = true;
									}
								}
							}

						}

					});
		}
	};

	// Collects the dates to mark on the calendar. The list is cleared and refilled with this
	// month's dates followed by last month's, and the server's current month and year replace the
	// stored ones; a missing list is skipped.
	private Runnable mMonthSignRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/GetMonthSignin/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject<Sign>>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject<Sign> response) {
							if (response != null && response.getResponse() != null
									&& response.getResponse().getResult() != null) {
								mSignInDateList.clear();
								if(response.getResponse().getResult().getSigninDateList() != null){
									for (int i = 0; i < response.getResponse().getResult().getSigninDateList().size(); i ++) {
										mSignInDateList.add(response.getResponse().getResult().getSigninDateList().get(i));
									}
								}
								if(response.getResponse().getResult().getLastMonthDateList() != null){
									for (int i = 0; i < response.getResponse().getResult().getLastMonthDateList().size(); i ++) {
										mSignInDateList.add(response.getResponse().getResult().getLastMonthDateList().get(i));
									}
								}
								mMonth = response.getResponse().getResult().getMonth();     //当前月份
								mYear = response.getResponse().getResult().getYear();       //当前年份

                            }

						}

					});
		}
	};

	// Loads the stored sign-in status, records its level, reveals and redraws the sign-in button,
	// then copies the status onto the global user so that a later sign-in can compare against it.
	private Runnable mSignStatusRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/GetSigninStatus/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject<SigninStatus>>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject<SigninStatus> response) {
							if (response != null && response.getResponse() != null
									&& response.getResponse().getResult() != null) {
								mSigninStatus = response.getResponse().getResult();
								mLv = mSigninStatus.getMemberLevel();
								mSignInView.setVisibility(View.VISIBLE);
								initSignView();
								MethodUtil.user.setSigninStatus(mSigninStatus);
							}

						}

					});
		}
	};

	//签到的监听器
	private Runnable mSignInRun = new Runnable() {
		// Performs the sign-in, and the order of steps matters. The dialog is built while the new
		// status is not yet marked as signed in, so it shows the success text with the points
		// earned. Only after that is isSignin set to "true" and the button redrawn.
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/Registration/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject<SigninStatus>>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject<SigninStatus> response) {
							if (response != null && response.getResponse() != null
									&& response.getResponse().getResult() != null) {

								mSigninStatus = response.getResponse().getResult();
								mLv = mSigninStatus.getMemberLevel();
								creatDialog();
								//获取签到状态并且渲染界面
								mSigninStatus.setIsSignin("true");
								initSignView();

								//弹出Toast
								mToastTextView.setText("EXP +" + mSigninStatus.getAddIntegral());
								// With start -3 and end 3, updateTextViewColor spans characters 0
								// to 3, colouring the "EXP" prefix orange.
								updateTextViewColor(mToastTextView, -3, 3, R.color.orange);
								mToast.show();

								// The new status is compared with the one still stored on the
								// user: the level-up screen opens only when total experience grew
								// and the level code changed. The stored status is replaced
								// afterwards, so this check must stay before that line.
								if(mSigninStatus.getTotalIntegral() > MethodUtil.user.getSigninStatus().getTotalIntegral()){
									if (!mSigninStatus.getMemberLevel().getCode().equals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode())) {
										Intent intent = new Intent(getContext(),UpgradeDialog.class);
										intent.putExtra("lv", mSigninStatus.getMemberLevel().getName());
										intent.putExtra("code", mSigninStatus.getMemberLevel().getCode());
										getContext().startActivity(intent);
									}
								}

								MethodUtil.user.setSigninStatus(mSigninStatus);
							}

						}

					});
		}
	};

	//监听用于获取任务区任务完成状况的请求
	private Runnable mTaskStatusRun = new Runnable() {
		// Turns the task list into one slot per task type. Codes 1 to 7 map to sign-in, posting,
		// replying, contributing, binding, sharing and reporting, in that order. Unknown codes and
		// entries without a task are skipped, and a later entry of the same type overwrites an
		// earlier one.
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/GetIntegralTaskList/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject<List<TaskIntegrals>>>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject<List<TaskIntegrals>> response) {
							if (response != null && response.getResponse() != null && response.getResponse().getResult() != null) {
								mTaskIntegralStatus = new TaskIntegralStatus();
								List<TaskIntegrals> taskIntegrals = response.getResponse().getResult();

								for (int i = 0; i < taskIntegrals.size(); i++) {
									TaskIntegral taskIntegral = taskIntegrals.get(i).getIntegralTask();
									if (taskIntegral == null) {continue;} //判断是否存在该任务

									switch (taskIntegral.getType()) {
										case 1: {
											mTaskIntegralStatus.setSignin(taskIntegral);
											break;
										}
										case 2: {
											mTaskIntegralStatus.setHeadHole(taskIntegral);
											break;
										}
										case 3: {
											mTaskIntegralStatus.setReply(taskIntegral);
											break;
										}
										case 4: {
											mTaskIntegralStatus.setContribute(taskIntegral);
											break;
										}
										case 5: {
											mTaskIntegralStatus.setBind(taskIntegral);
											break;
										}
										case 6: {
											mTaskIntegralStatus.setShare(taskIntegral);
											break;
										}
										case 7: {
											mTaskIntegralStatus.setReport(taskIntegral);
											break;
										}
										default:
											break;
									}
								}
								updateTaskIntegralStatus();
							}
						}
					});
		}
	};

	// A value of 1 shows the bound icon for that platform and any other value the unbound one;
	// nothing changes until bind data has arrived.
	private void updateThidAppView() {
		if (mThirdApp != null) {
			if (mThirdApp.getWx() == 1) {
				mWXStatusImg.setImageResource(R.drawable.binding_wx);
			} else {
				mWXStatusImg.setImageResource(R.drawable.ic_wx);
			}
			if (mThirdApp.getWb() == 1) {
				mWBStatusImg.setImageResource(R.drawable.binding_wb);
			} else {
				mWBStatusImg.setImageResource(R.drawable.ic_wb);
			}
			if (mThirdApp.getQq() == 1) {
				mQQStatusImg.setImageResource(R.drawable.binding_qq);
			} else {
				mQQStatusImg.setImageResource(R.drawable.ic_qq);
			}
		} 
	}

	//创建签到
	private void creatDialog() {
		// Needs mSigninStatus to be set, because the header and level hint read it. A new dialog
		// is built on every call and stored in mSignDialog, and its close button dismisses the one
		// stored there.
		mSignDialog = new AlertDialog.Builder(getContext(),R.style.hintdialog).create();
		mSignDialog.show();
		mSignDialog.setCancelable(true);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.sign_dialog_layout, null);
		SignCalendar signCalendar = (SignCalendar) view.findViewById(R.id.sign_calendar);

		// The calendar opens on the server's current month. The second argument of each setter
		// always stays the current month and year, while the first follows the page being viewed.
		signCalendar.setCalendarYear(mYear,mYear);
		signCalendar.setCalendarMonth(mMonth,mMonth);
		indexMonth = mMonth;
		indexYear = mYear;
		view.findViewById(R.id.sign_left).setOnClickListener(new View.OnClickListener() {       //上一个月
			@Override
			public void onClick(View v) {
				// Going back from January wraps to December of the previous year, for example
				// 1/2017 becomes 12/2016. The marks are applied again after each page change.
				if(indexMonth == 1){
					indexMonth = 12;
					indexYear = indexYear - 1;
				}else{
					indexMonth = indexMonth - 1;
				}
				Log.v("PersonCenter"," left indexMonth = " + indexMonth + " indexYear = " + indexYear);
				signCalendar.setCalendarYear(indexYear,mYear);
				signCalendar.setCalendarMonth(indexMonth,mMonth);
				signCalendar.addMarks(mSignInDateList,0);
			}
		});
		view.findViewById(R.id.sign_right).setOnClickListener(new View.OnClickListener() {      //下一个月
			@Override
			public void onClick(View v) {
				// Going forward from December wraps to January of the next year, for example
				// 12/2016 becomes 1/2017.
				if(indexMonth == 12){
					indexMonth = 1;
					indexYear = indexYear + 1;
				}else{
					indexMonth = indexMonth + 1;
				}
				Log.v("PersonCenter"," right indexMonth = " + indexMonth + "---" + mMonth + " indexYear = " + indexYear);
				signCalendar.setCalendarYear(indexYear,mYear);
				signCalendar.setCalendarMonth(indexMonth,mMonth);
				signCalendar.addMarks(mSignInDateList,0);
			}
		});
		// 标记已签到的日期
		if (mSignInDateList != null) {
			signCalendar.addMarks(mSignInDateList, 0);
		}
		//得到签到日历的顶部text
		TextView signSuTextView = (TextView) view.findViewById(R.id.sign_su_text);
		// suText is the header text from the layout, read before the line below replaces it; the
		// colour span positions are computed from it.
		String suText = signSuTextView.getText().toString();
		//先判断是否签到，若已签到则显示“已签到”
		if (("true").equals(mSigninStatus.getIsSignin())) {
			signSuTextView.setText("已签到");
		} else {
			signSuTextView.setText("签到成功 , 已领取" + mSigninStatus.getAddIntegral() + "点经验");
			//更改文本颜色
			updateTextViewColor(signSuTextView, suText.indexOf("已领"), suText.indexOf("经验"), R.color.sign_su_color);
		}

		view.findViewById(R.id.delete_text).setOnClickListener(new View.OnClickListener() {
			// 取消
			@Override
			public void onClick(View v) {
				mSignDialog.dismiss();
			}
		});
		TextView signHintTextView = (TextView) view.findViewById(R.id.sign_hint_text);
		// update_integral is the experience still needed: with a level maximum of 199 and a total
		// of 150, 199 - 150 + 1 = 50. Level 18 is treated as the top and gets a fixed message
		// instead.
		int user_lv = IntegralStatusUtil.getLvNum(mSigninStatus.getMemberLevel().getCode());
		long update_integral = mSigninStatus.getMemberLevel().getMaxIntegral() - mSigninStatus.getTotalIntegral() + 1;

		if (user_lv < 18) {
			signHintTextView.setText("距离获得" + String.valueOf(user_lv + 1) + "级还需" + update_integral + "点经验");
		} else {
			signHintTextView.setText("您已满级，无法再获取经验了哦");
		}
		//更改文本颜色
		String hintText = signHintTextView.getText().toString();
		// For "距离获得5级还需50点经验", indexOf("离获得") is 1 and updateTextViewColor adds 3, so characters 4
		// to 6 ("5级") are coloured up to where "还需" starts. The max-level message has neither
		// marker, both indices are -1, and no span is applied.
		updateTextViewColor(signHintTextView, hintText.indexOf("离获得"), hintText.indexOf("还需"), R.color.sign_hint_color);
		
		// The dialog is shown first and its content is replaced afterwards with the inflated
		// calendar layout.
		mSignDialog.setContentView(view);
		mSignDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
	}
	// Redraws the sign-in button, the task-area sign-in button and both experience bars from
	// mSigninStatus and mLv; every caller sets both fields first.
	private void initSignView() {
		float progress;
		//先判断是否已签到 ，如果已签到则应该改变控件状态
		if(mSigninStatus != null && ("true").equals(mSigninStatus.getIsSignin())) {
			mSignInImageView.setVisibility(View.GONE);
			mSignInView.setBackgroundResource(R.drawable.sign_already_button);
			mSignInTextView.setText("已签到");
		}else{
			mSignInImageView.setVisibility(View.VISIBLE);
			mSignInView.setBackgroundResource(R.drawable.sign_button);
			mSignInTextView.setText("签到");
		}
		updateTextView(mSignTaskView,mSigninStatus.getIsSignin(),"签到","已签到");
		
		int user_lv = IntegralStatusUtil.getLvNum(mSigninStatus.getMemberLevel().getCode());
		mIntegralView.setText(mSigninStatus.getTotalIntegral() + "");
		// The bar's upper bound is the level maximum plus one, except at level 18, which shows a
		// fixed 300000. Progress is the total divided by that bound, times 100: 150 of 200 gives
		// 75, and level 18 always shows 100.
		mMaxiIntegralView.setText(user_lv == 18 ? "300000" : (mLv.getMaxIntegral() + 1) + "");
		progress = (user_lv == 18 ? 1.00f : (float) mSigninStatus.getTotalIntegral() / (float) (mLv.getMaxIntegral() + 1)) * 100.00f;
		mIntegralPB.setProgressColor(ContextCompat.getColor(getContext(), IntegralStatusUtil.getLvColor(mLv.getCode())));
		mIntegralPB.setProgress(progress);
		mLvView.setBackgroundResource(IntegralStatusUtil.getLvDrawable(mLv.getCode()));
		mLvView.setText(mLv.getName());
		//经验界面
		mIntegralTaskIntegralView.setText(mSigninStatus.getTotalIntegral() + "");
		mIntegralTaskMaxiIntegralView.setText(user_lv == 18 ? "300000" : (mLv.getMaxIntegral() + 1) + "");
		mIntegralTaskPB.setProgressColor(ContextCompat.getColor(getContext(), IntegralStatusUtil.getLvColor(mLv.getCode())));
		mIntegralTaskPB.setProgress(progress);
		mIntegralTaskLvView.setBackgroundResource(IntegralStatusUtil.getLvDrawable(mLv.getCode()));
		mIntegralTaskLvView.setText(mLv.getName());
	}


	// 改变指定区域的TextView字体颜色
	private void updateTextViewColor(TextView tv, int start, int end, int color) {
		// 设置变色组件内容
		String tvStr = tv.getText().toString();
		// start is shifted by 3 here, so callers pass the index of a three-character marker that
		// stays uncoloured, and the span runs up to end. When start is not below end, no span is
		// added and the text is only set again.
		SpannableStringBuilder spanBuilder = SpannableStringBuilder.valueOf(tvStr);
		// 变色ForegroundColorSpan
		ForegroundColorSpan yellowSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), color));
		if(start < end){
			spanBuilder.setSpan(yellowSpan, start + 3, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		tv.setText(spanBuilder);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs before onResume on each start. It refreshes the unread-comment dot and sets the
		// private-letter dot from the global unread letter count.
		if (MethodUtil.user != null) {
			mMyCommentUnReadRun.run();
			if (MethodUtil.unLetter > 0) {
				mImStatusImg.setVisibility(View.VISIBLE);
			} else {
				mImStatusImg.setVisibility(View.GONE);
			}

		}

	}

	// Each task button shows its done label only for a status of "true"; a missing task is passed
	// as an empty string and so shows the to-do label.
	private void updateTaskIntegralStatus() {                              //更新任务区各按钮的状态
		updateTextView(mSignTaskView,mTaskIntegralStatus.getSignin() != null?mTaskIntegralStatus.getSignin().getStatus():"","签到","已签到");
		updateTextView(mPostCardTaskView,mTaskIntegralStatus.getHeadHole() != null?mTaskIntegralStatus.getHeadHole().getStatus():"","去完成","已完成");
		updateTextView(mCommentTaskView,mTaskIntegralStatus.getReply() != null?mTaskIntegralStatus.getReply().getStatus():"","去完成","已完成");
		updateTextView(mContributeTaskView,mTaskIntegralStatus.getContribute() != null?mTaskIntegralStatus.getContribute().getStatus():"","去完成","已完成");
		updateTextView(mShareTaskView,mTaskIntegralStatus.getShare() != null?mTaskIntegralStatus.getShare().getStatus():"","去完成","已完成");
		updateTextView(mBindTaskView,mTaskIntegralStatus.getBind() != null?mTaskIntegralStatus.getBind().getStatus():"","去完成","已完成");
		updateTextView(mReportTaskView,mTaskIntegralStatus.getReport() != null?mTaskIntegralStatus.getReport().getStatus():"","去完成","已完成");
	}
	// str1 is the pending label and str2 the finished one; null or any value other than "true"
	// counts as pending.
	private void updateTextView(TextView textView,String status,String str1,String str2){
		if(("true").equals(status)) {
			textView.setText(str2);
			textView.setBackgroundResource(R.drawable.sign_already_button);
		}else{
			textView.setText(str1);
			textView.setBackgroundResource(R.drawable.sign_button);
		}
	}

	// Repeats the header button's back behaviour: returns false after closing an open experience
	// panel, and true when this fragment has nothing to close.
	public boolean onBack() {
		if(isShowIntegralTask){
			mIntegralTaskView.setVisibility(View.GONE);
			mSettingImg.setImageResource(R.drawable.ic_setting);
			mHeaderName.setText("我的窝");
			isShowIntegralTask = false;
			mScrollView.post(new Runnable() {
				public void run() {
					//滚动到顶部
					mScrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			});
			return false;
		}
		return true;
	}

	// Exposes the private-letter dot so that its visibility can be changed from outside the
	// fragment.
	public ImageView getmImStatusImg() {
		return mImStatusImg;
	}
}
