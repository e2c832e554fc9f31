/*
 * Lets a user compose and publish a forum post made of a title, content with emoji and yan text,
 * up to nine images, and a theme picked from a server-fetched tag list. The selected images live
 * in the static Bimp lists, which are shared with the picker and pager activities. onCreate clears
 * those lists and, when a draftId is passed, reloads that draft's image paths from DBManager.
 * Publishing runs from the function_layout click through isPostCard and then Task, which
 * base64-encodes the images and builds json, and then postCardRun, which reports the outcome by
 * broadcast keyed on postKey. The back paths open a popup that saves the post as a draft, updates
 * the existing draft or discards the edits.
 */
package com.rendavan.activity.post;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.ImagePagerActivity;
import com.rendavan.activity.brooderbox.ShareDialog;
import com.rendavan.activity.brooderbox.UpgradeDialog;
import com.rendavan.db.DBManager;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.DraftEntity;
import com.rendavan.entity.DraftPicEntity;
import com.rendavan.entity.ImageItem;
import com.rendavan.entity.SigninStatus;
import com.rendavan.entity.ThemeDetailEntity;
import com.rendavan.entity.ThemeEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.Bimp;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.InputMethodRelativeLayout;
import com.rendavan.widget.MyEditText;
import com.rendavan.widget.PredicateLayout;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.rendavan.widget.emoji.SelectFaceHelper;
import com.rendavan.widget.emoji.SelectYanHelper;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发帖界面
 */

@SuppressLint("SimpleDateFormat")
public class PostInterfaceActivity extends Activity implements View.OnClickListener, InputMethodRelativeLayout.OnSizeChangedListener, View.OnTouchListener{
	private GridView postGridview;
	private GridAdapter adapter;
	private TextView selectThemeName;
	private View themeLayout;
	private boolean isThemeOpen;
	/**
	 * onTouch increments this on every touch event and acts only when it reaches 2, then resets it
	 * to 0, so a down/up pair is handled once.
	 */
	private int touch_flag = 0;// 等于 0 按一下，touch_flag = 1 就不向下执行
	/**
	 * isVisbilityFace and isVisbilityYan track which emoji panel is open; onClick clears one
	 * whenever it sets the other, so at most one is true.
	 */
	private boolean isVisbilityFace;
	private boolean isVisbilityYan;
	
	/**
	 * All user messages go through this shared toast: a method sets tv's text and then calls
	 * t.show().
	 */
	TextView tv;
	private Toast t;
	/**
	 * This static counter survives across instances and is incremented on each publish. postKey
	 * copies it so the result intent and the later broadcasts carry the same key. For example, the
	 * third publish in a process sends postKey 3 in both.
	 */
	public static int postnum = 0;	// 每次发帖递增的计数
	private int postKey = 0;	// 每次发帖的标志
	private String mPageName = "PostInterfaceActivity";
	/**
	 * Holds the comma-separated {"image":...} objects that Task builds; it goes into the images
	 * array of the publish body.
	 */
	private String jsonImage = ""; // 上传的图片的json字符串
	private SelectFaceHelper mFaceHelper;
	private SelectYanHelper mYanHelper;
	private View addFaceToolView;
	private View addYanToolView;
	private View addLayout;
	private View maskLayout;
	/**
	 * True while the save-draft popup is showing; it stops a second popup from opening. The
	 * popup's dismiss listener resets it.
	 */
	private boolean isShowPop;
	
	
	private Context mContext;
	/**
	 * Request body that is reused: Task writes the publish body here, and a successful publish
	 * then overwrites it with the integral body before mIntegralSaveRun reads it.
	 */
	private String json = "";
	/**
	 * themes is the flattened list of every theme in every category; selectThemes is the
	 * search-filtered subset passed to updateThemesLayout.
	 */
	private List<ThemeDetailEntity> themes = new ArrayList<ThemeDetailEntity>();
	private List<ThemeDetailEntity> selectThemes = new ArrayList<ThemeDetailEntity>();
	private List<ThemeEntity> themesTag = new ArrayList<ThemeEntity>();	// 主题分类
	private TextView selectView;
	private TextView hintImg;
	/**
	 * 0 means no theme is chosen, and isPostCard refuses to publish in that case. A tag click or
	 * the launching intent sets it.
	 */
	private int themeId = 0;
	/**
	 * When true, the theme panel never opens, and the success and failure broadcasts use the theme
	 * action names.
	 */
	private boolean isTheme;	// 是否有从各种主题引过来
	private String themeName = "";
	/**
	 * The tag chip clicked last, kept so that its highlight can be reset when a different theme is
	 * chosen.
	 */
	private TextView beforeTextView;
	private EditText selectEdit;
	private TextView noSearchText;
	/**
	 * Set on the publish click and cleared by either network callback; while it is true a second
	 * publish click only shows a toast.
	 */
	private boolean isPostCard;
	private MyEditText titleView;
	private EditText contextView;
	private ImageView themeStatus;
	private ImageView mFaceView;
	private TextView mYanView;
	private PredicateLayout themesPredicateLayout;
	
	/**
	 * The title and content passed in the intent; isUpdate compares the current text against them
	 * to decide whether a draft changed.
	 */
	private String cardContent = "";
	private String cardTitle = "";
	/**
	 * A non-zero value means an existing draft is being edited. It switches saving to update mode
	 * and makes a successful publish delete that draft row.
	 */
	private int draftId = 0;
	private InputMethodRelativeLayout layout;
	private DBManager db;
	/**
	 * The millisecond timestamp that saveCardDB stores in sys_time. savePicDB uses it to find the
	 * newly inserted draft row, so savePicDB must always follow saveCardDB.
	 */
	private long sysTime;
	/**
	 * The image rows loaded for the draft being edited. isUpdate compares them by index, and
	 * updatePic deletes them by id after inserting the current set.
	 */
	private List<DraftPicEntity> draftPicEntities = new ArrayList<DraftPicEntity>();
	private View inputView;
	/**
	 * Set when an emoji or yan click hides the keyboard, so that the next keyboard-hidden
	 * onSizeChange does not collapse the panel that was just opened. It is cleared after one such
	 * event.
	 */
	private boolean isInputHint;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_interface_layout);
		db = new DBManager(this);
		mContext = this;
		t = MethodUtil.getToast(this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		((TextView) findViewById(R.id.rendavan_header_name)).setText(R.string.post_interface_title);
		TextView functionText = ((TextView) findViewById(R.id.function_name));
		functionText.setVisibility(View.VISIBLE);
		functionText.getPaint().setFakeBoldText(true);
		selectThemeName = ((TextView) findViewById(R.id.select_theme_name)); // 选择主题名
		postGridview = (GridView) findViewById(R.id.post_img_gridview);		// 添加图片的控件展示
		postGridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		themeLayout = findViewById(R.id.theme_layout);		// 主题的动画
		maskLayout = findViewById(R.id.mask_layout);	// 遮罩
		// 每次进入时清空内存中图片数据
		Bimp.pth.clear();
		Bimp.drr.clear();
		Bimp.tempSelectBitmap.clear();
		Bimp.max = 0;
		// Bundle.getInt returns 0 for a missing key, so themeId and draftId stay 0 when the caller
		// does not pass them.
		if(getIntent().getExtras() != null){
			themeId = getIntent().getExtras().getInt("themeId");
			themeName = getIntent().getExtras().getString("themeName");
			cardContent = getIntent().getExtras().getString("content");
			cardTitle = getIntent().getExtras().getString("title");
			draftId = getIntent().getExtras().getInt("draftId");
		}
		// The draft's image paths are copied into tempSelectBitmap in stored order; isUpdate
		// relies on that order when it compares paths index by index.
		if (draftId != 0) {
			draftPicEntities = db.queryPicAdr(draftId);
			for (int i = 0; i < draftPicEntities.size(); i++) {
				ImageItem imageItem = new ImageItem();
				imageItem.imagePath = draftPicEntities.get(i).getAdr();
				Bimp.tempSelectBitmap.add(imageItem);
			}
		}
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
		
		findViewById(R.id.function_layout).setOnClickListener(this);
		themeStatus = (ImageView) findViewById(R.id.theme_status);
		findViewById(R.id.select_theme_layout).setOnClickListener(this);
		adapter = new GridAdapter(this);
		// Starts the loading thread, which posts grid refreshes until Bimp.max matches the number
		// of selected images.
		adapter.update();
		selectEdit = (EditText) findViewById(R.id.select_edit);
		selectEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only clearing the search box restores the full theme list. Filtering by
				// non-empty text happens when the select button is clicked.
				if(s.toString().length() == 0){
					selectThemes.clear();
					for (int i = 0; i < themes.size(); i++) {
						selectThemes.add(themes.get(i));
					}
					updateThemesLayout(selectThemes);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		selectView = (TextView) findViewById(R.id.select);
		selectView.setOnClickListener(this);
		hintImg = (TextView) findViewById(R.id.image_hint);
		SpannableString ss = new SpannableString(hintImg.getText().toString());
		// Colors only the first four characters of the image hint.
		ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.text_black)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		hintImg.setText(ss);
		postGridview.setAdapter(adapter);
		postGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter appends an add cell after the images, so a position equal to the
				// image count opens the picker. Any other position opens the pager at that index,
				// with every image given as a file URI.
				if (position == Bimp.tempSelectBitmap.size()) {
					Intent intent = new Intent(PostInterfaceActivity.this, ImageGridActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(PostInterfaceActivity.this, ImagePagerActivity.class);
					ArrayList<String> pth = new ArrayList<String>();
					for(int i = 0; i < Bimp.tempSelectBitmap.size(); i++){
						pth.add("file:///" + Bimp.tempSelectBitmap.get(i).imagePath);
					}
					intent.putExtra("image_urls", pth);
					intent.putExtra("image_index", position);
					startActivity(intent);
					overridePendingTransition(R.anim.img_out, R.anim.img_in);
				}
			}
		});
		
		titleView = (MyEditText) findViewById(R.id.post_title);
		// The title is capped at 30 characters.
		titleView.setTextMaxLength(30);
		titleView.setmTextStr("帖子标题");
		//使用getString()方法获取字符串
		String str = getResources().getString(R.string.post_interface_edit_title_hint);
		titleView.setHint(str);
		titleView.clearFocus();
		titleView.setOnTouchListener(this);
		
		contextView = (EditText) findViewById(R.id.post_context);
		contextView.clearFocus();
		contextView.setOnTouchListener(this);
		// Fetches the theme catalogue asynchronously; the callback fills the tag layout later.
		mThemeRun.run();
		// A theme passed in by a caller that is not editing a draft is locked, and the theme panel
		// will not open.
		if(themeId != 0 && draftId == 0){
			isTheme = true;
		}
		if (TextUtils.isEmpty(themeName)) {
			themeName = "请选择熊窝";
		}
		selectThemeName.setText(themeName);
		
		layout = (InputMethodRelativeLayout) findViewById(R.id.edit_layout);
		layout.setOnSizeChangedListener(this);
		titleView.setText(cardTitle);
		contextView.setText(cardContent);
		themesPredicateLayout = (PredicateLayout) findViewById(R.id.post_theme_predicate_layout);
		noSearchText = (TextView) findViewById(R.id.no_search_text);
		TextView themeTitle = (TextView) findViewById(R.id.theme_text_hint);
		SpannableString ss1 = new SpannableString(themeTitle.getText().toString());
		// Grays the theme hint from its third character to its end.
		ss1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.text_gray)), 2, themeTitle.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		themeTitle.setText(ss1);
		inputView = findViewById(R.id.input_view);
		
		addLayout = findViewById(R.id.add_layout);
		addFaceToolView = findViewById(R.id.add_tool);
		addYanToolView = findViewById(R.id.add_yan);
		mFaceView = ((ImageView) findViewById(R.id.emoji_view));
		// 添加表情
		mFaceView.setOnClickListener(this);
		mYanView = ((TextView) findViewById(R.id.yan_view));
		mYanView.setOnClickListener(this);
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touch_flag++;
		if (touch_flag == 2) {
			switch (v.getId()) {
			case R.id.post_title:
				isVisbilityYan = false;
				isVisbilityFace = false;
				inputView.setVisibility(View.GONE);
				addLayout.setVisibility(View.GONE);
				addFaceToolView.setVisibility(View.GONE);
				addYanToolView.setVisibility(View.GONE);
				break;
			case R.id.post_context:
				inputView.setVisibility(View.VISIBLE);
				addLayout.setVisibility(View.GONE);
				addFaceToolView.setVisibility(View.GONE);
				addYanToolView.setVisibility(View.GONE);
				isVisbilityYan = false;
				isVisbilityFace = false;
				layout.setPadding(0, 0, 0, 0);
			default:
				break;
			}
			if (isThemeOpen) {
				// Moves from the view's own position to one full height above it, sliding the
				// panel up out of sight before it is hidden.
				TranslateAnimation mHiddenAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
				mHiddenAction.setDuration(500);
				themeStatus.setImageResource(R.drawable.theme_on);
				themeLayout.setAnimation(mHiddenAction);
				themeLayout.setVisibility(View.GONE);
				isThemeOpen = false;
			}
			touch_flag = 0;
		}
		return false;
	}
	
	public String getString(String str) {
		String result = null;
		if (str == null) {
			result = "";
		} else {
			for (int i = str.length() - 1; i > 0; i++) {
				str.charAt(i);
				
			}
		}
		return result;
	}

	@Override
	protected void onRestart() {
		// Coming back from the picker can change tempSelectBitmap, so the grid is reloaded on
		// restart.
		adapter.update();
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The helper is created once and then reused. Opening the emoji panel hides the keyboard
		// and the yan panel and sets isInputHint so that onSizeChange keeps the panel open.
		case R.id.emoji_view:
			if (mFaceHelper == null) {
				mFaceHelper = new SelectFaceHelper(this, addFaceToolView);
				mFaceHelper.setFaceOpreateListener(mOnFaceOprateListener);
			}
			if (isVisbilityFace) {
				isVisbilityFace = false;
				addLayout.setVisibility(View.GONE);
				addFaceToolView.setVisibility(View.GONE);
			} else {
				isVisbilityFace = true;
				isVisbilityYan = false;
				isInputHint = true;
				hideInputManager(this);
				addLayout.setVisibility(View.VISIBLE);
				addFaceToolView.setVisibility(View.VISIBLE);
				addYanToolView.setVisibility(View.GONE);
			}
			break;
		// Shares the emoji listener, so yan items are inserted through onFaceSelected as well.
		// Closing this panel hides only the yan view and leaves addLayout as it is.
		case R.id.yan_view:
			if (mYanHelper == null) {
				mYanHelper = new SelectYanHelper(this, addYanToolView);
				mYanHelper.setFaceOpreateListener(mOnFaceOprateListener);
			}
			if (isVisbilityYan) {
				isVisbilityYan = false;
				addYanToolView.setVisibility(View.GONE);
			} else {
				isVisbilityYan = true;
				isVisbilityFace = false;
				isInputHint = true;
				hideInputManager(this);
				addLayout.setVisibility(View.VISIBLE);
				addYanToolView.setVisibility(View.VISIBLE);
				addFaceToolView.setVisibility(View.GONE);
			}
			break;
		// The screen closes at once for a logged-out user, for a draft with no changes, or when
		// the title, content and images are all empty. Otherwise the mask and the save-draft popup
		// appear.
		case R.id.back:
			MethodUtil.hideInput(mContext, v);
			if (MethodUtil.user == null) {
				onBackPressed();
				return;
			}
			if (!isShowPop) {
				if (draftId != 0) {
					if (!isUpdate()) {
						onBackPressed();
						return;
					}
				}
				if (titleView.getText().toString().trim().equals("") && contextView.getText().toString().trim().equals("") && Bimp.tempSelectBitmap.size() <= 0) {
					onBackPressed();
				} else {
					maskLayout.setVisibility(View.VISIBLE);
					initPopwindow();
					isShowPop = true;
				}
			}
			break;
		// The order of checks is login, then field validation, then the double-submit guard. The
		// activity finishes right away, so the outcome of the network call reaches other screens
		// only through the broadcasts tagged with postKey.
		case R.id.function_layout:
			if (MethodUtil.user == null) {
				tv.setText("请登录后发帖");
				t.show();
				return;
			}
			if (isPostCard()) {
				if (isPostCard) {
					tv.setText("您操作太快了，请稍后再试试");
					t.show();
				} else {
					tv.setText("已发布");
					t.setDuration(Toast.LENGTH_SHORT);
					t.show();
					isPostCard = true;
					Task task = new Task();
					task.execute(json);
					if (draftId != 0) {
						finish();
					}
					Intent intent = new Intent();
					intent.putExtra("title", titleView.getText().toString());
					intent.putExtra("content", contextView.getText().toString());
					intent.putExtra("themeId", themeId);
					intent.putExtra("themeName", selectThemeName.getText().toString());
					// The result intent carries local file URIs (type 1), not base64, so the
					// caller can show the post before the upload finishes.
					intent.putExtra("images", jsonImagesString(1));
					postnum++;
					postKey = postnum;
					intent.putExtra("postKey", postKey);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;
		case R.id.cancel:
			popWindow.dismiss();
			break;
		// An existing draft is updated in place; otherwise a new draft row and its image rows are
		// inserted. handler1 closes the screen after 1000 ms so the toast can be seen first.
		case R.id.save:
			if (draftId != 0) {
				updateCardDB();
				updatePic();
			} else {
				saveCardDB();
				savePicDB();
			}
			popWindow.dismiss();
			tv.setText("你的帖子已传送至\"我的草稿\"");
			t.setDuration(Toast.LENGTH_SHORT);
			t.show();
			handler1.sendEmptyMessageDelayed(1, 1000);
			break;
		case R.id.no_save:
			popWindow.dismiss();
			onBackPressed();
			break;
		case R.id.select:
			
			// j marks whether a match has been found. The first match clears selectThemes before
			// adding, and no match leaves the list empty, which shows noSearchText. Matching is by
			// substring: the text "ab" matches a title "cabd", and empty text matches every title.
			int j = 0;
			String selectText = selectEdit.getText().toString();
			for(int i = 0; i < themes.size(); i++){
				if(themes.get(i).getTitle().indexOf(selectText) >= 0){
					if(j == 0){
						selectThemes.clear();
						j++;
					}
					selectThemes.add(themes.get(i));
				}
			}
			if(j == 0){
				selectThemes.clear();
				
			}
			updateThemesLayout(selectThemes);
			break;
		// Toggles the theme panel only when the theme is not locked. Opening slides it down from
		// one height above its position. Either way the emoji panels and the keyboard are closed.
		case R.id.select_theme_layout:
			if (!isTheme) {
				if (isThemeOpen) {
					TranslateAnimation mHiddenAction = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f);
					mHiddenAction.setDuration(500);
					themeStatus.setImageResource(R.drawable.theme_on);
					themeLayout.setAnimation(mHiddenAction);
					themeLayout.setVisibility(View.GONE);
					isThemeOpen = false;
				} else {
					TranslateAnimation mShowAction = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					mShowAction.setDuration(500);
					themeStatus.setImageResource(R.drawable.theme_off);
					themeLayout.setAnimation(mShowAction);
					themeLayout.setVisibility(View.VISIBLE);
					isThemeOpen = true;
				}
				addFaceToolView.setVisibility(View.GONE);
				addYanToolView.setVisibility(View.GONE);
				addLayout.setVisibility(View.GONE);
				isVisbilityFace = false;
				isVisbilityYan = false;
				MethodUtil.hideInput(this, selectEdit);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 判断是否可以发帖
	 */
	private boolean isPostCard(){
		// The checks run in the order theme, content, title, and each failing check overwrites
		// toastStr, so only the last failure is shown. For example, with no theme and no title the
		// title prompt appears.
		boolean result = true;
		String toastStr = "";
		if(themeId == 0){
			toastStr = "请选择帖子熊窝";
			result = false;
		}
		if(contextView.getText().toString().trim().equals("")){
			toastStr = "请添加帖子内容";
			result = false;
		}
		if(titleView.getText().toString().trim().equals("")){
			toastStr = "请输入帖子标题";
			result = false;
		}
		if(!result){
			tv.setText(toastStr);
			t.show();
		}
		return result;
	}
	
	/**
	 * 保存草稿到数据库
	 */
	private void saveCardDB() {
		// Inserts one draft_detail row. sys_time holds the millisecond stamp, which savePicDB uses
		// to find this row, and time holds a readable local date-time.
		ContentValues cv = new ContentValues();
		sysTime = System.currentTimeMillis();
		cv.put("title",titleView.getText().toString());
		cv.put("content",contextView.getText().toString());
		cv.put("theme_id",themeId);
		cv.put("user_id",MethodUtil.user.getId());
		cv.put("theme_name",selectThemeName.getText().toString());
		cv.put("sys_time","" + sysTime);
		cv.put("type",1);
		SimpleDateFormat formatter = new SimpleDateFormat(  
			    "yyyy-MM-dd HH:mm:ss");     
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
			String str = formatter.format(curDate);
		cv.put("time",str);
		List<ContentValues> cvs = new ArrayList<ContentValues>();
		cvs.add(cv);
		db.add(cvs, "draft_detail");
	}
	
	/**
	 * 保存草稿中的图片
	 */
	private void savePicDB() {
		// Looks up the draft row by the sysTime that saveCardDB just stored, then inserts one
		// pic_adr row per selected image under that row's id.
		DraftEntity draft = db.queryCardId("" + sysTime);
		List<ContentValues> cvs = new ArrayList<ContentValues>();
		for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
			ContentValues cv = new ContentValues();
			cv.put("pic_adr",Bimp.tempSelectBitmap.get(i).imagePath);
			cv.put("draft_id", draft.getId());
			cvs.add(cv);
		}
		db.add(cvs, "pic_adr");
	}
	
	/**
	 * 更新草稿到数据库
	 */
	private void updateCardDB() {
		// Rewrites the text, theme and time of the draft row with id draftId; sys_time and type
		// are left as they were.
		ContentValues cv = new ContentValues();
		cv.put("title",titleView.getText().toString());
		cv.put("content",contextView.getText().toString());
		cv.put("theme_id",themeId);
		cv.put("user_id",MethodUtil.user.getId());
		cv.put("theme_name",selectThemeName.getText().toString());
		SimpleDateFormat formatter = new SimpleDateFormat(  
			    "yyyy-MM-dd HH:mm:ss");     
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
			String str = formatter.format(curDate);
		cv.put("time",str);
		db.updateDrafts(cv, "" + draftId);
		
	}
	
	/**
	 * 更新草稿中的图片
	 */
	private void updatePic() {
		// Inserts the current paths as new rows first and then deletes the rows loaded in onCreate
		// by their ids, so the draft ends up with exactly the current image list.
		List<ContentValues> cvs = new ArrayList<ContentValues>();
		List<DraftPicEntity> pics = new ArrayList<DraftPicEntity>();
		for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
			ContentValues cv = new ContentValues();
			cv.put("pic_adr",Bimp.tempSelectBitmap.get(i).imagePath);
			cv.put("draft_id", draftId);
			cvs.add(cv);
		}
		db.add(cvs, "pic_adr");
		for (int i = 0; i < draftPicEntities.size(); i++) {
			db.deleteDraftPics("" + draftPicEntities.get(i).getId());
		}
	}
	
	/**
	 * 发布帖子接口
	 */
	private Runnable postCardRun = new Runnable() {
		@Override
		public void run() {
			// Posts json with the user token in the path. Both callbacks clear isPostCard so that
			// the publish guard is released.
			OkHttpClientService.postJson("http://app.example/am-v30/api/PublishTopic/"
					+ MethodUtil.user.getToken(), json,
					new ResultCallback<ResponseObject<CardDetailEntity>>() {
						@Override
						public void onError(Request request, Exception e) {
							// A network error always inserts a new draft, even when an existing
							// draft is being edited, and broadcasts the failure action with
							// postKey.
							tv.setText("网络不稳定,发帖失败！\n已保存在草稿箱！");
							t.show();
							isPostCard = false;
							Intent intent;
							if (isTheme) {
								intent = new Intent("com.post.card.theme.fail");
							} else {
								intent = new Intent("com.post.card.brooderbox.fail");
							}
							intent.putExtra("postKey", postKey);
							mContext.sendBroadcast(intent);
							saveCardDB();
							savePicDB();
						}
						
						@Override
						public void onResponse(ResponseObject<CardDetailEntity> response) {
							isPostCard = false;
							if(response.getResponse().isSuccess()){
								int cardId = response.getResponse().getResult().getTopicId();
								Intent intent;
								// The success action depends on how the screen was opened. The
								// draft action also carries the text, theme and local image URIs;
								// every action carries cardId and postKey.
								if (isTheme) {
									intent = new Intent("com.post.card.theme");
								} else if(draftId != 0){
									intent = new Intent("com.post.card.draft");
									intent.putExtra("title",titleView.getText().toString());
									intent.putExtra("content",contextView.getText().toString());
									intent.putExtra("themeId",themeId);
									intent.putExtra("themeName",selectThemeName.getText().toString());
									intent.putExtra("images", jsonImagesString(1));
								} else {
									intent = new Intent("com.post.card.brooderbox");
								}
								intent.putExtra("cardId", cardId);
								intent.putExtra("postKey", postKey);
								mContext.sendBroadcast(intent);
								// Once the draft has been published, its draft row is removed.
								if(draftId != 0){
									List<DraftEntity> drafts = new ArrayList<DraftEntity>();
									DraftEntity darft = new DraftEntity();
									darft.setId(draftId);
									drafts.add(darft);
									db.deleteDrafts(drafts);
								}
								
								// 发帖成功加经验标志
								json = "{\"request\":{\"integral\" : \"" + "3" + "\"}}";
								if (MethodUtil.experience) {
									mIntegralSaveRun.run();
								}
								// Opens the share dialog with the new topic's id and title.
								Intent intent3 = new Intent(mContext,ShareDialog.class);
								intent3.putExtra("share_url","http://app.example/am-v30/api/goGetTopicInfo/"+ cardId);
								intent3.putExtra("share_title",titleView.getText().toString());
								intent3.putExtra("share_cardId",cardId);
								intent3.putExtra("share_content",
										"@all, 分享我最喜爱的帖子给小伙伴们, 希望你们喜欢!");
								startActivity(intent3);
							}else{
								// When the server reports failure, the post is saved as a draft:
								// the existing draft is updated, or a new one is inserted.
								tv.setText("发帖失败！\n已保存在草稿箱！");
								t.show();
								Intent intent;
								if (isTheme) {
									intent = new Intent("com.post.card.theme.fail");
								} else {
									intent = new Intent("com.post.card.brooderbox.fail");
								}
								intent.putExtra("postKey", postKey);
								mContext.sendBroadcast(intent);
								if (draftId != 0) {
									updateCardDB();
									updatePic();
								} else {
									saveCardDB();
									savePicDB();
								}
							}
						}
					});
		}
	};
	
	/** 
	 * 获取发帖主题
	 */
	private Runnable mThemeRun = new Runnable(){
		@Override
		public void run() {
			// Flattens every category's themes into themes in category order and redraws the tags.
			// A null result leaves both lists cleared without a redraw, and errors are ignored.
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/GetThemes_v2", new ResultCallback<ResponseObject<List<ThemeEntity>>>() {
				
				@Override
				public void onResponse(ResponseObject<List<ThemeEntity>> response) {
					themes.clear();
					themesTag.clear();
					if(response.getResponse().getResult() != null)
					{
						themesTag = response.getResponse().getResult();
						for (int i = 0; i < themesTag.size(); i++) {
							for (int j = 0; j < themesTag.get(i).getThemes().size(); j++) {
								themes.add(themesTag.get(i).getThemes().get(j));
							}
						}
						updateThemesLayout(themes);
						
					}
				}
				
				@Override
				public void onError(Request request, Exception e) {
					
				}
			});
		}
	};

	/**
	 * 转换图片并发帖
	 */
	class Task extends AsyncTask<String, Integer, String> {
		/**
		 * Encodes every image to base64 on the background thread, because that is the slow step.
		 * The views are read in onPostExecute, which runs on the main thread.
		 */
		@Override
		protected String doInBackground(String... params) {
			String string = params[0];
			jsonImage = jsonImagesString(0);
			return jsonImage;
		}

		@Override
		protected void onPostExecute(String result) {
			jsonImage = result;
			String contentUtf8 = "";
			try {
				// Replaces angle brackets with entities and then URL-encodes the content as UTF-8,
				// so it sits inside quotes without any JSON escaping. For example, "a<b" becomes
				// "a&lt;b" and then "a%26lt%3Bb". The title instead goes through JSONObject.quote,
				// which adds the quotes and escapes.
				contentUtf8 = URLEncoder.encode(contextView.getText().toString().replace("<","&lt;").replace(">","&gt;"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// 标题需转义后才能放入json
			json = "{\"request\":{\"title\":"+ JSONObject.quote(titleView.getText().toString()) + ", "
							+ "\"content\":\"" + contentUtf8 + "\","
							+ "\"themeId\":\""+ themeId + "\","
							+ "\"images\":[" + jsonImage + "] }  }";
			postCardRun.run();
		}
	}


	/**
	 * 提交图片前转成jsonString
	 */
	private String jsonImagesString(int type) {
		String result = "";
		if (Bimp.tempSelectBitmap.size() == 0) {
			
		} else {
			String images[] = new String[Bimp.tempSelectBitmap.size()];
			for (int i = 0; i < images.length; i++) {
				if (type == 0) {
					images[i] = MethodUtil.imgToBase64(Bimp.tempSelectBitmap.get(i).imagePath,null,null,mContext);
				} else {
					images[i] = "file:///" + Bimp.tempSelectBitmap.get(i).imagePath;
				}
			}
			StringBuilder sb = new StringBuilder();
			if (type == 0) {
				for (int i = 0; i < images.length; i++) {
					if (images[i] != null) {
						sb.append("{\"image\":\"" + images[i] + "\"}");
						if (i != images.length - 1) {
							sb.append(",");
						}
					}
				}
			} else {
				for (int i = 0; i < images.length; i++) {
					sb.append(images[i]);
					if (i != images.length - 1) {
						sb.append(",");
					}
				}
			}
			result = sb.toString();
		}
		return result;
	}

	@Override
	protected void onResume() {
		// Page start here and page end in onPause use the same mPageName, so both analytics SDKs
		// record matching pairs.
		super.onResume();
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

	@Override
	public void onSizeChange(boolean shown) {
		if (shown && isThemeOpen) {
			hintImg.setVisibility(View.GONE);
		} else if(Bimp.tempSelectBitmap.size() == 0) {
			hintImg.setVisibility(View.VISIBLE);
		} else {
			hintImg.setVisibility(View.GONE);
		}
		if (shown && selectEdit.isFocused()) {
			// Shifts the layout up by 800 px while the theme search box has focus, so the box
			// stays above the keyboard.
			layout.setPadding(0, -800, 0, 0);
		} else {
			layout.setPadding(0, 0, 0, 0);
		}
		if (!shown) {
			// When the keyboard hides, the input toolbar and panels collapse unless an emoji or
			// yan click caused the hide.
			if (!isInputHint) {
				inputView.setVisibility(View.GONE);
				addLayout.setVisibility(View.GONE);
				addFaceToolView.setVisibility(View.GONE);
				addYanToolView.setVisibility(View.GONE);
				isVisbilityYan = false;
				isVisbilityFace = false;
			}
			isInputHint = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only the first back event of a press is handled. Unlike the back button, this path does
		// not check whether a draft has changed. An empty post calls onBackPressed and then still
		// passes the event to super, while a non-empty post opens the popup and consumes the
		// event.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (!isShowPop) {
				if(MethodUtil.user == null || titleView.getText().toString().trim().equals("") && contextView.getText().toString().trim().equals("") && Bimp.tempSelectBitmap.size() <= 0){
					onBackPressed();
				} else {
					maskLayout.setVisibility(View.VISIBLE);
					initPopwindow();
					isShowPop = true;
					return true;
				}
			} 
		}
		return super.onKeyDown(keyCode, event);
	}
	private PopupWindow popWindow;
	private void initPopwindow(){
		// The popup's buttons use this activity's onClick, under the save, no_save and cancel ids.
		View v = getLayoutInflater().inflate(R.layout.pop_save_draft, null);
		v.findViewById(R.id.save).setOnClickListener(this);
		v.findViewById(R.id.no_save).setOnClickListener(this);
		v.findViewById(R.id.cancel).setOnClickListener(this);
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		popWindow = new PopupWindow(v, width, (int) getResources().getDimension(R.dimen.pop_height));
		popWindow.setAnimationStyle(R.style.animPop);
		popWindow.setFocusable(true);// 可获得焦点
		// A transparent background together with setOutsideTouchable lets a touch outside the
		// popup dismiss it.
		ColorDrawable dw = new ColorDrawable(0x00ffffff);
		popWindow.setBackgroundDrawable(dw);
		
		popWindow.setOutsideTouchable(true);// 触摸外面可消失
		popWindow.showAtLocation(v, Gravity.CENTER | Gravity.BOTTOM, 0, 0);// 设置窗口显示位置
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Every dismissal, whether by a button or by an outside touch, resets isShowPop
				// and hides the mask.
				isShowPop = false;
				maskLayout.setVisibility(View.GONE);
			}
		});
	}
	// 刷新主题标签布局
	private void updateThemesLayout(List<ThemeDetailEntity> themes){
		// Rebuilds every tag chip from the given list, and shows noSearchText when the list is
		// empty. Each chip carries its theme id as its tag.
		themesPredicateLayout.removeAllViews();
		if(themes.size() == 0){
			noSearchText.setVisibility(View.VISIBLE);
		} else{
			noSearchText.setVisibility(View.GONE);
		}
		for(int i = 0; i < themes.size(); i++){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			View v = LayoutInflater.from(mContext).inflate(R.layout.post_theme_child, null);
			lp.setMargins(10, 5, 10, 5);
			TextView textView = (TextView) v.findViewById(R.id.theme_text);
			textView.setLayoutParams(lp);
			textView.setText(themes.get(i).getTitle());
			textView.setTag(themes.get(i).getId());
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The clicked chip is always highlighted. The previous chip is un-highlighted
					// only when the clicked id differs from the current themeId.
					click = (Integer) v.getTag();
					v.setBackgroundResource(R.drawable.theme_text_on_bg);
					((TextView) v).setTextColor(ContextCompat.getColor(mContext, R.color.orange));
					if(click != themeId){
						if (beforeTextView != null) {
							beforeTextView.setBackgroundResource(R.drawable.theme_text_off_bg);
							beforeTextView.setTextColor(ContextCompat.getColor(mContext, R.color.post_theme_grid_text_color));
						}
					}
					selectThemeName.setText(((TextView) v).getText());
					// Choosing a tag sets themeId, closes the panel and hides the keyboard.
					themeId = click;
					
					if (isThemeOpen) {
						TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
						mHiddenAction.setDuration(500);
						themeStatus.setImageResource(R.drawable.theme_on);
						themeLayout.setAnimation(mHiddenAction);
						themeLayout.setVisibility(View.GONE);
						isThemeOpen = false;
					}
					hideInputManager(mContext);
					beforeTextView = (TextView) v;
				}
			});
			themesPredicateLayout.addView(v);
		}
	}
	
	// 是否改变草稿信息
	private boolean isUpdate() {
		// Returns true if the content or title differs from the intent values, or if the image
		// paths differ in count or at any index. For example, the same two paths in swapped order
		// count as a change.
		boolean result = false;
		if (!cardContent.equals(contextView.getText().toString())) {
			result = true;
		}
		if (!cardTitle.equals(titleView.getText().toString())) {
			result = true;
		}
		if (draftPicEntities.size() == Bimp.tempSelectBitmap.size()) {
			for (int i = 0; i < draftPicEntities.size(); i++) {
				if (!draftPicEntities.get(i).getAdr().equals(Bimp.tempSelectBitmap.get(i).imagePath)) {
					result = true;
					return result;
				}
			}
		} else {
			result = true;
		}
		return result;
	}
	
	
	 private int click;	// 主题点击存的值
	 
	 /**
	  * 表情接口
	  */
	SelectFaceHelper.OnFaceOprateListener mOnFaceOprateListener = new SelectFaceHelper.OnFaceOprateListener() {
		/**
		 * 选中表情   
		 */
		@Override
		public void onFaceSelected(SpannableString spanEmojiStr) {
			// Splits the content at the cursor and rebuilds it as head, new span and tail. Head
			// and tail are passed through ParseEmojiMsgUtil so that emoji codes already in the
			// text render again. The cursor lands after the insert: with the cursor at 3 and a
			// span of length 5, it moves to 8.
			if (spanEmojiStr != null) {
				String condent = contextView.getText().toString();
				String headStr = condent.substring(0, contextView.getSelectionEnd());
				String footStr = condent.substring(
						contextView.getSelectionEnd(), condent.length());
				contextView.setText("");
				int temp = headStr.length() + spanEmojiStr.length();
				contextView.append(ParseEmojiMsgUtil.getExpressionString(
						mContext, headStr, "", "", 0));
				contextView.append(spanEmojiStr);
				contextView.append(ParseEmojiMsgUtil.getExpressionString(
						mContext, footStr, "", "", 0));
				contextView.setSelection(temp);
				
			}
		}
		/**
		 *  删除图标执行事件
		 */
		@Override
		public void onFaceDeleted() {
			// Removes the character before the cursor. The check on text2 is true only when the
			// cursor is at the end and the last character is "]"; in that case everything from the
			// last "[" to the cursor is deleted. For example, "hi[x]" with the cursor at 5 becomes
			// "hi".
			int selection = contextView.getSelectionStart();
			String text = contextView.getText().toString();
			if (selection > 0) {
				String text2 = text.substring(selection - 1);
				if ("]".equals(text2)) {
					int start = text.lastIndexOf("[");
					int end = selection;
					contextView.getText().delete(start, end);
					return;
				}
				contextView.getText().delete(selection - 1, selection);
			}
		}
	};
	private Handler handler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 1 closes the screen; the save action posts it with a delay.
			case 1:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};
	
	// 经验增加接口
	private Runnable mIntegralSaveRun = new Runnable() {
		@Override
		public void run() {
			// Posts the integral body that json holds at this point. A positive addIntegral shows
			// "EXP +n" with its first three characters in orange. The upgrade dialog opens only
			// when the total rose and the level code changed, and the returned status then
			// replaces the cached one. Errors are ignored.
			OkHttpClientService.postJson("http://app.example/am-v30/api/IntegralSave/" + MethodUtil.user.getToken() + "/2", json, new ResultCallback<ResponseObject<SigninStatus>>() {
				
				@Override
				public void onResponse(ResponseObject<SigninStatus> response) {
					if (response != null && response.getResponse() != null) {
						if (response.getResponse().getResult() != null) {
							SigninStatus status = response.getResponse().getResult();
							if (status.getAddIntegral() > 0) {
								tv.setText("EXP +" + status.getAddIntegral());
								String addStr = tv.getText().toString();
								SpannableStringBuilder style=SpannableStringBuilder.valueOf(addStr);  
								ForegroundColorSpan yellowSpan = new ForegroundColorSpan(ContextCompat.getColor(PostInterfaceActivity.this, R.color.orange));  
								style.setSpan(yellowSpan,0,3,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								tv.setText(style);
								t.show();
								if (MethodUtil.user.getSigninStatus() != null) {
									if (status.getTotalIntegral() >  MethodUtil.user.getSigninStatus().getTotalIntegral()) {
										if (!status.getMemberLevel().getCode().equals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode())) {
											Intent intent = new Intent(mContext,UpgradeDialog.class);
											intent.putExtra("lv",status.getMemberLevel().getName());
											intent.putExtra("code",status.getMemberLevel().getCode());
											mContext.startActivity(intent);
										}
									}
								}
								MethodUtil.user.setSigninStatus(status);
							}
						}
					}
				}
				
				@Override
				public void onError(Request request, Exception e) {
					
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int selectedPosition = -1;
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public void update() {
			loading();
		}

		public int getCount() {
			// Adds one add cell after the images, up to nine cells: 3 images give 4 cells, and 9
			// images give 9 cells with no add cell. It also hides the image hint as a side effect.
			if(Bimp.tempSelectBitmap.size() > 0){
				hintImg.setVisibility(View.GONE);
			}
			int count = 0;
			if(Bimp.tempSelectBitmap.size()==9){
				count = 9;
			}else{
				count = Bimp.tempSelectBitmap.size() + 1;
			}
			return count;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}
		
		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		/**
		 * GridView Item设置
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
				holder.imgDelete = (ImageView) convertView.findViewById(R.id.pic_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
			// The add cell shows the add icon with no delete button; image cells are cropped to
			// fill the cell.
			if (position == Bimp.tempSelectBitmap.size()) {
				holder.imgDelete.setVisibility(View.GONE);
				holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused));
				holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				if (position == 9) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
				holder.imgDelete.setVisibility(View.VISIBLE);
			}
				
			// The listener captures this cell's position. It removes that item from
			// tempSelectBitmap and its path from drr. It also lowers Bimp.max so max stays equal
			// to the image count, which ends the loading loop.
			holder.imgDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bimp.max -= 1;
					ImageItem item = Bimp.tempSelectBitmap.get(position);
					Bimp.tempSelectBitmap.remove(item);
					Bimp.drr.remove(item.imagePath);
					if(Bimp.tempSelectBitmap.size() == 0){
						hintImg.setVisibility(View.VISIBLE);
					}
					notifyDataSetChanged();
				}
			});
		
			return convertView;
		}

		/**
		 * 加载图片并刷新列表
		 */
		public void loading() {
			// A background thread raises Bimp.max one step at a time until it equals the image
			// count, posting a refresh message each time. With max 0 and 3 images it sends 4
			// messages: three increments and the final one.
			new Thread(new Runnable() {
				
				public void run() {
					while (true) {
						if (Bimp.max == Bimp.tempSelectBitmap.size()) {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
							break;
						} else {
							Bimp.max += 1;
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
					}
				}
			}).start();
		}

		public class ViewHolder {
			public ImageView image;
			public ImageView imgDelete;
			public TextView hintText;
		}
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The refresh runs on the main thread because the Handler was created there,
					// and it updates the activity's adapter.
					adapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};

	}
	

	/**
	 * 隐藏键盘
	 */
	public void hideInputManager(Context context){
        try {
            // Hides the keyboard for whichever view has focus. Any exception is swallowed,
            // including the case where getCurrentFocus returns null.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus()
                        .getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        } catch (Exception e) {
        }

    }
	/**
	 * 创建dialog
	 */
	private AlertDialog creatDialog(Context context) {
		// Shows a loading dialog that ends up non-cancelable, since the second setCancelable call
		// wins. Its frame animation starts at once, and dismissing the dialog stops the animation
		// and hides the mask.
		AlertDialog dlg = new AlertDialog.Builder(context,
				R.style.loadingdialog).create();
		dlg.show();
		dlg.setCancelable(true);
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		ImageView loading = (ImageView) view.findViewById(R.id.loading_img);
		((TextView) view.findViewById(R.id.loading_text)).setText("正在发帖...");
		loading.setImageResource(R.drawable.rf_anim);
		dlg.setCancelable(false);
        final AnimationDrawable ad = (AnimationDrawable) loading.getDrawable();
        ad.start();
		dlg.setContentView(view);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				ad.stop();
				maskLayout.setVisibility(View.GONE);
			}
		});
		return dlg;
	}
}
