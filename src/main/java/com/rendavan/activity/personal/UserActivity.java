/*
 * Shows and edits the signed-in user's profile: nickname, signature, gender, blood type, birthday
 * with its derived star sign, and avatar. Values are read from the shared MethodUtil.user by
 * initData. Each edit updates the matching view first, then saveUser builds a JSON body from that
 * view and posts it through mSaveRun. On success mUserRun fetches the account again, copies it
 * into MethodUtil.user and redraws. On failure initData redraws from the unchanged shared user,
 * which undoes the edit on screen. Pickers use popups, child activities and a local broadcast for
 * the birthday.
 */
package com.rendavan.activity.personal;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CircularImageView;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 个人信息-用户信息
 */
public class UserActivity extends Activity implements View.OnClickListener{
	/**
	 * Page name passed to both analytics agents in onResume and onPause, so the start and end
	 * calls pair up.
	 */
	private String mPageName = "UserActivity";//umeng动态统计要
	/**
	 * Dimming overlay shown before a popup opens; the popup's dismiss listener hides it again.
	 */
	private View maskLayout;
	/**
	 * File name under external storage where the camera writes its shot, later handed to the crop
	 * screen.
	 */
	public static final String TMP_PATH = "clip_temp.jpg";
	//请求码 - 调用相册打开的相册 
	private final int START_ALBUM_REQUESTCODE = 1;
	//请求码 - 调用相机拍摄
	private final int CAMERA_WITH_DATA = 2;
	//请求码 - 裁剪
	private final int CROP_RESULT_CODE = 3;
	//请求码 - 个性签名
	private final int UPDATE_SIGNATURE = 4;
	//请求码 - 昵称
	private final int UPDATE_NICKNAME = 5;
	//保存类型 - 性别
	private final int UPDATE_SEX = 6;
	//保存类型 - 血型
	private final int UPDATE_BLOODTYPE = 7;
	//保存类型 - 头像
	private final int UPDATE_AVATAR = 8;
	
	//保存类型 - 生日
	private final int UPDATE_BIRTHDAY = 9;
	
	
	/**
	 * Request codes 1 to 5 go to startActivityForResult and come back in onActivityResult; 4 and
	 * 5, plus 6 to 9, also tell saveUser which field to send.
	 */
	private TextView signature, nickName, sex, birthday,bloodType,
						gallery, comera;
	private TextView constellation;
	
	private PopupWindow popWindow;
	private CircularImageView avatar;
	private String json, upDate = "";
	private UserEntity user; 
	
	/**
	 * Gender code sent by saveUser for UPDATE_SEX: 1 for male and 2 for female, the same codes
	 * initData reads.
	 */
	private int updateSex;
	private int yellowColor;
	private int grayColor;
	/**
	 * Last cropped avatar bitmap; saveUser encodes it together with photoPath.
	 */
	private Bitmap photo;
	private float picWith;
	private String photoPath;
	private boolean isUpdate;
	
	private Toast t;
	private TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_layout);
		((TextView) findViewById(R.id.rendavan_header_name)).setText(R.string.user_title);
		// The submit button is labelled and bold but then hidden, because every edit saves itself
		// at once.
		TextView save = (TextView) findViewById(R.id.function_name);
		save.setText("提交");
		save.getPaint().setFakeBoldText(true);
		findViewById(R.id.function_layout).setOnClickListener(this);
		save.setVisibility(View.GONE); 
		
		yellowColor = ContextCompat.getColor(this, R.color.orange);
		grayColor = ContextCompat.getColor(this, R.color.text_gray);
		
		// One toast and its text view are reused for all messages; callbacks set tv's text and
		// then show t.
		t = MethodUtil.getToast(UserActivity.this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		
		// The birthday result comes back only through this receiver, so it is registered before
		// any click can open the birthday screen.
		registerBoradcastReceiver();
		View back = (View) findViewById(R.id.back);
		back.setOnClickListener(this);
		maskLayout = findViewById(R.id.mask_layout);
		// Side length in pixels that the cropped avatar is scaled to.
		picWith = getResources().getDimension(R.dimen.user_pic_with);
		
		// initView must run first, because initData writes into the views it looks up.
		initView();
		initData();
	}
	
	
	/**
	 * 获取控件
	 */
	private void initView() {
		sex = (TextView) findViewById(R.id.sex);
		sex.setOnClickListener(this);
		birthday = (TextView) findViewById(R.id.birthday);
		birthday.setOnClickListener(this);
		avatar = (CircularImageView) findViewById(R.id.avatar);
		findViewById(R.id.avatar_layout).setOnClickListener(this);
		nickName = (TextView) findViewById(R.id.nick_name);
		nickName.setOnClickListener(this);
		signature = (TextView) findViewById(R.id.signature);
		signature.setOnClickListener(this);
		bloodType = (TextView) findViewById(R.id.blood_type);
		bloodType.setOnClickListener(this);
		constellation = (TextView) findViewById(R.id.constellation);
	}
	
	/** 
	 * 初始化数据 
	 */
	private void initData() {
		// Reads everything from the shared MethodUtil.user, so calling this again after a failed
		// save puts the last saved values back on screen.
		nickName.setText(TextUtils.isEmpty(MethodUtil.user.getNickName())?"":
					MethodUtil.user.getNickName());

		// Any gender code other than 1 or 2, 0 included, shows as 保密.
		String s = "保密";
		if(MethodUtil.user.getGender() == 2){//表示女
			s = "女";
		}else if(MethodUtil.user.getGender() == 1){//表示男
			s = "男";
		}
		sex.setText(s);
		
		// An empty signature shows placeholder text in gray; the edit path later sets the normal
		// color again.
		if(TextUtils.isEmpty(MethodUtil.user.getSignature())){
			signature.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
			signature.setText("懒癌晚期,什么都没有留下");
		}else{
			signature.setText(MethodUtil.user.getSignature());
		}
		
		// The time part is cut off, so "1990-05-20 00:00:00" shows as "1990-05-20"; an empty
		// birthday falls back to 1990-01-01.
		birthday.setText(TextUtils.isEmpty(MethodUtil.user.getBirthday())?"1990-01-01":MethodUtil.user.getBirthday().split(" ")[0]);
		bloodType.setText(TextUtils.isEmpty(MethodUtil.user.getBloodType())?"A型":MethodUtil.user.getBloodType());
		
		// Parses the shown date: "1990-05-20" gives month 5 and day 20, and getAstro then returns
		// 金牛座.
		int month = Integer.valueOf(birthday.getText().toString().split("-")[1]);
		int day = Integer.valueOf(birthday.getText().toString().split("-")[2]);
		constellation.setText(getAstro(month, day));
		
		if(MethodUtil.user.getAvatar() != null){
			MethodUtil.setImgBitmap(avatar, MethodUtil.user.getAvatar(), R.drawable.user_test);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); //统计页面
		MobclickAgent.onResume(this); //统计时长
		TCAgent.onPageStart(this, mPageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟动态统计
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}
	
	/** 
	 * 请求 - 更新用户数据 
	 */
	private Runnable mSaveRun = new Runnable() {
        @Override
		public void run() {
        	// Posts the JSON built by saveUser, with the user's token in the path; it runs on the
        	// calling thread and only starts the asynchronous request.
        	OkHttpClientService.postJson("http://api.service.example/am-v30/api/UpdateUser/"+MethodUtil.user.getToken(), json, new ResultCallback<ResponseObject<UserEntity>>() {

				@Override
				public void onError(Request request, Exception e) {
					tv.setText("网络连接失败");
					initData();
					t.show();
				}

				@Override
				public void onResponse(ResponseObject<UserEntity> results) {
					// On success the server message is replaced by 保存成功 and the profile is fetched
					// again; on failure the message stays and the views are reset.
					tv.setText(results.getResponse().getMessage());
					if(results.getResponse().isSuccess()){
						isUpdate = true;
						mUserRun.run();
						tv.setText("保存成功");
					}else {
						tv.setText(results.getResponse().getMessage());
						initData();
					}
					t.show();
				}
        		
			});
        }
    };
    
    /** 
	 * 请求 - 获取用户基本信息  
	 */ 
    private Runnable mUserRun = new Runnable() {
        @Override
        public void run() {
        	// Fetches the account with the same token; network errors are ignored, so the screen
        	// keeps whatever it showed.
        	OkHttpClientService.getAsyn("http://api.service.example/am-v30/api/GetAccountInfo/"+MethodUtil.user.getToken(), new ResultCallback<ResponseObject<UserEntity>>() {

				@Override
				public void onError(Request request, Exception e) {
					
				}

				@Override
				public void onResponse(ResponseObject<UserEntity> response) {
					// A response with no result leaves both the shared user and the screen
					// untouched.
					if(response.getResponse().getResult() == null) return ;
					
					user = response.getResponse().getResult();
					
					// Only these six fields are copied, so the token and any other fields of the
					// shared user stay as they were.
					MethodUtil.user.setNickName(user.getNickName());
					MethodUtil.user.setGender(user.getGender());
					MethodUtil.user.setAvatar(user.getAvatar());
					MethodUtil.user.setBirthday(user.getBirthday());
					MethodUtil.user.setBloodType(user.getBloodType());
					MethodUtil.user.setSignature(user.getSignature());
					
					initData();
				}
        	});
        }
    };

	@Override
	public void onClick(View v) {
		// The nested if is the body of this one: every view but back is blocked while the account
		// is frozen, but only when a user is loaded.
		if(v.getId() != R.id.back && MethodUtil.user != null)
			if(MethodUtil.isFreeze()) {
				MethodUtil.showFreezeToast(tv, t, UserActivity.this);
				return;
			}
		
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back:
			this.onBackPressed();
			break;
		case R.id.avatar_layout:
			maskLayout.setVisibility(View.VISIBLE);
			initPopwindow(R.id.avatar_layout);
			break;
		case R.id.cancleBtn:
			popWindow.dismiss();
			break;
		case R.id.comera:
			// Below API 23 the camera permission is granted at install, so the intent is fired
			// without a runtime check.
			if (Build.VERSION.SDK_INT < 23) {
				intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
			    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TMP_PATH)));
				startActivityForResult(intent, CAMERA_WITH_DATA);
			} else {
				// The permission is checked against a fixed package name; if it is denied, only a
				// toast is shown and no request is made.
				if (getPackageManager().checkPermission(Manifest.permission.CAMERA, "com.rendavan.home.activity") == PackageManager.PERMISSION_GRANTED) {
					intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
		            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TMP_PATH)));
					startActivityForResult(intent, CAMERA_WITH_DATA);
				} else {
					Toast.makeText(this, "无法访问相机，需在设置中开启该权限", Toast.LENGTH_LONG).show();
				}
			}
			// afterType records the picker the user chose even when the intent was not started.
			afterType = CAMERA_WITH_DATA;
			popWindow.dismiss();
			break;
		case R.id.gallery:
			if (Build.VERSION.SDK_INT < 23) {
				intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*"); // 获取任何类型图片
				startActivityForResult(intent, START_ALBUM_REQUESTCODE); 
			} else {
				if (getPackageManager().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "com.rendavan.home.activity") == PackageManager.PERMISSION_GRANTED) {
					intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*"); // 获取任何类型图片
					startActivityForResult(intent, START_ALBUM_REQUESTCODE); 
				} else {
					Toast.makeText(this, "无法访问SD卡，需在设置中开启该权限", Toast.LENGTH_LONG).show();
				}
			}
			afterType = START_ALBUM_REQUESTCODE;
			popWindow.dismiss();
			break;
		// Nickname and signature are edited in UpdateUserDateActivity, which gets the current text
		// as "date" and returns the new text as "update_date".
		case R.id.nick_name: 
			intent = new Intent(UserActivity.this, UpdateUserDateActivity.class);
			intent.putExtra("header_name", "修改昵称");
			intent.putExtra("date",nickName.getText().toString());
			startActivityForResult(intent, UPDATE_NICKNAME);
			break;
		case R.id.signature:
			intent = new Intent(UserActivity.this, UpdateUserDateActivity.class);
			intent.putExtra("header_name", "修改个性签名");
			intent.putExtra("date",signature.getText().toString());
			startActivityForResult(intent, UPDATE_SIGNATURE);
			break;
		// Each blood type choice sets the label first, because saveUser reads the value back from
		// bloodType.
		case R.id.a_type:
			bloodType.setText("A型");
			popWindow.dismiss();
			saveUser(UPDATE_BLOODTYPE);//修改血型
			break;
		case R.id.b_type:
			bloodType.setText("B型");
			popWindow.dismiss();
			saveUser(UPDATE_BLOODTYPE);
			break;
		case R.id.o_type:
			bloodType.setText("O型");
			popWindow.dismiss();
			saveUser(UPDATE_BLOODTYPE);
			break;
		case R.id.ab_type:
			bloodType.setText("AB型");
			popWindow.dismiss();
			saveUser(UPDATE_BLOODTYPE);
			break;
		// Gender is stored both as shown text and as the numeric code that saveUser sends.
		case R.id.girl:
			sex.setText("女");
			updateSex = 2;
			popWindow.dismiss();
			saveUser(UPDATE_SEX);
			break;
		case R.id.boy:
			sex.setText("男");
			updateSex = 1;
			popWindow.dismiss();
			saveUser(UPDATE_SEX);
			break;
		// Started without a result code; the new date comes back through the broadcast receiver.
		case R.id.birthday:
			intent = new Intent(UserActivity.this, UpdateIndividualActivity.class);
			intent.putExtra("birthday", birthday.getText());
			
			startActivity(intent);
			break;
		case R.id.sex:
			maskLayout.setVisibility(View.VISIBLE);
			initPopwindow(R.id.sex);
			break;
		case R.id.blood_type:
			maskLayout.setVisibility(View.VISIBLE);
			initPopwindow(R.id.blood_type);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示PopWindow
	 */
	private void initPopwindow(int name) {
		// The first child of the content frame anchors the popup at the bottom of the screen.
		View parent = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
		View view = null;
		// Default popup height; the blood type popup has four options and uses pop_height1.
		int h = (int) getResources().getDimension(R.dimen.pop_height);
		if (R.id.avatar_layout == name) {
			view = View.inflate(this, R.layout.head_pic, null);
			gallery = (TextView) view.findViewById(R.id.gallery);
			gallery.setOnClickListener(this);
			comera = (TextView) view.findViewById(R.id.comera);
			comera.setOnClickListener(this);
		} else if (R.id.sex == name) {//选择性别
			view = View.inflate(this, R.layout.pop_sex, null);
			TextView boy = (TextView) view.findViewById(R.id.boy);
			TextView girl = (TextView) view.findViewById(R.id.girl);
			boy.setOnClickListener(this);
			girl.setOnClickListener(this);
			
			// The current choice is highlighted by matching the shown text with the option labels;
			// if nothing matches, the layout's default colors stay.
			String s = sex.getText().toString();
			if(s.equals(boy.getText().toString())){
				boy.setTextColor(yellowColor);
				girl.setTextColor(grayColor);
			}else if(s.equals(girl.getText().toString())){
				boy.setTextColor(grayColor);
				girl.setTextColor(yellowColor);
			}
			
		} else {//血型
			view = View.inflate(this, R.layout.pop_blood_type, null);
			TextView aType = (TextView) view.findViewById(R.id.a_type);
			aType.setOnClickListener(this);
			TextView bType = (TextView) view.findViewById(R.id.b_type);
			bType.setOnClickListener(this);
			TextView oType = (TextView) view.findViewById(R.id.o_type);
			oType.setOnClickListener(this);
			TextView abType = (TextView) view.findViewById(R.id.ab_type);
			abType.setOnClickListener(this);
			h = (int) getResources().getDimension(R.dimen.pop_height1);
			
			// Same matching as for gender: "B型" in bloodType turns bType yellow and the other
			// three gray.
			String s = bloodType.getText().toString();
			if(s.equals(aType.getText().toString())){
				aType.setTextColor(yellowColor);
				bType.setTextColor(grayColor);
				oType.setTextColor(grayColor);
				abType.setTextColor(grayColor);
			}else if(s.equals(bType.getText().toString())){
				bType.setTextColor(yellowColor);
				aType.setTextColor(grayColor);
				oType.setTextColor(grayColor);
				abType.setTextColor(grayColor);
			}else if(s.equals(oType.getText().toString())){
				oType.setTextColor(yellowColor);
				aType.setTextColor(grayColor);
				bType.setTextColor(grayColor);
				abType.setTextColor(grayColor);
			}else if(s.equals(abType.getText().toString())){
				abType.setTextColor(yellowColor);
				aType.setTextColor(grayColor);
				oType.setTextColor(grayColor);
				bType.setTextColor(grayColor);
			}
		}
		
		// Every popup layout must contain cancleBtn, or this lookup fails.
		TextView cancleBtn = (TextView) view.findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		
		//弹出的窗口大小
		int w = getResources().getDisplayMetrics().widthPixels;
		int h1 = getResources().getDisplayMetrics().heightPixels;
		
		// Full screen width; focusable and outside-touchable let a tap outside or the back key
		// dismiss it.
		popWindow = new PopupWindow(view, w , h);
		popWindow.setAnimationStyle(R.style.animPop);
		popWindow.setFocusable(true); 
		ColorDrawable dw  = new ColorDrawable(0x00ffffff);//0x00ffffff
		popWindow.setBackgroundDrawable(dw);
		popWindow.setOutsideTouchable(true);
		popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// The listener is set on every new popup, so any way of dismissing it also hides the mask.
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				maskLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Highlights one gender option by code: 1 makes boy yellow, 2 makes girl yellow, anything else
	 * makes both gray.
	 */
	private void setTextColor(int afterType, TextView boy, TextView girl) {
		if(afterType == 1){
			boy.setTextColor(yellowColor);
			girl.setTextColor(grayColor);
		}else if(afterType == 2){
			boy.setTextColor(grayColor);
			girl.setTextColor(yellowColor);
		}else{
			boy.setTextColor(grayColor);
			girl.setTextColor(grayColor);
		}
	}
	
	/**
	 * Last picker chosen from the avatar popup, either START_ALBUM_REQUESTCODE or
	 * CAMERA_WITH_DATA.
	 */
	private int afterType;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the views keep their old values and nothing
		// is saved.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case START_ALBUM_REQUESTCODE://相册
				popWindow.dismiss();
				try {
					// A failed read of the chosen image throws and skips the crop step; only the
					// stack trace is printed.
					MediaStore.Images.Media.getBitmap(getContentResolver(),
									Uri.parse("file://" + getFilePath(data.getData())));
					photoPath = getFilePath(data.getData());
					startCropImageActivity(photoPath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case CAMERA_WITH_DATA: //相机
				// The camera wrote its shot to TMP_PATH via EXTRA_OUTPUT, so that file is what
				// gets cropped.
				startCropImageActivity(Environment.getExternalStorageDirectory() + "/" + TMP_PATH);
				break;
			case CROP_RESULT_CODE: //裁剪
				// The crop screen returns a file path under "crop_image"; the decoded bitmap is
				// scaled to picWith by picWith before it is shown and saved.
				photoPath = data.getStringExtra("crop_image");
				photo = BitmapFactory.decodeFile(photoPath); 
				photo = MethodUtil.getIconBitmap(photo, (int)picWith, (int)picWith);
				avatar.setImageBitmap(photo);
				saveUser(UPDATE_AVATAR); //修改头像
				popWindow.dismiss();
				break;
			case UPDATE_SIGNATURE: //更新个性签名
				// Both text editors return the new value under "update_date"; the signature also
				// loses its gray placeholder color here.
				Bundle bundle = data.getExtras();
				String updateDate = bundle.getString("update_date");
				signature.setTextColor(ContextCompat.getColor(UserActivity.this, R.color.user_text_color));
				signature.setText(updateDate);
				saveUser(UPDATE_SIGNATURE);
				break;
			case UPDATE_NICKNAME: //更新昵称
				bundle = data.getExtras();
				updateDate = bundle.getString("update_date");
				nickName.setText(updateDate);
				saveUser(UPDATE_NICKNAME);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 根据Uri获取图片文件路径
	 */
	public String getFilePath(Uri mUri) {
		String path = null;
		try {
			// file URIs already hold the path; other schemes go through the content resolver.
			if (mUri.getScheme().equals("file")) {
				path = mUri.getPath();
			} else {
				path = getFilePathByUri(mUri);
			}
		} catch (FileNotFoundException e) {
			path = null;
		}
		return path;
	}

	/**
	 * Moves to the first row of the query and reads its DATA column; getColumnIndexOrThrow throws
	 * if the column is missing.
	 */
	private String getFilePathByUri(Uri mUri) throws FileNotFoundException {
		Cursor cursor = getContentResolver().query(mUri, null, null, null, null);
		cursor.moveToFirst();
		return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
	}
	
	/**
	 * CutImageActivity gets the source image path as "path" and answers with CROP_RESULT_CODE.
	 */
	private void startCropImageActivity(String path) {
		Intent intent = new Intent(this, CutImageActivity.class);
		intent.putExtra("path", path);
		startActivityForResult(intent, CROP_RESULT_CODE);
	}
	
    // 注册广播
 	private void registerBoradcastReceiver() {
 		// Listens only for the birthday action, through the app-local broadcast manager.
 		IntentFilter intentFilter = new IntentFilter();
 		intentFilter.addAction("rendavan.save.birthday.action");
 		// 注册广播
 		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
 	}

 	// 广播接收者
 	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

 		@Override
 		public void onReceive(Context context, Intent intent) {
 			
 			// The new date arrives under "content" and is kept in upDate, which saveUser sends for
 			// UPDATE_BIRTHDAY.
 			if (intent.getAction().equals("rendavan.save.birthday.action")) {
 				Bundle b = intent.getExtras();
 				upDate = b.getString("content");
 				
 				birthday.setText(upDate);
 				
 				// The star sign is worked out again from the new date, so it must be in
 				// year-month-day form.
 				int month = Integer.valueOf(birthday.getText().toString().split("-")[1]);
 				int day = Integer.valueOf(birthday.getText().toString().split("-")[2]);
 				constellation.setText(getAstro(month,day));

 				
 				// The birthday is saved as soon as it arrives, with no further confirmation.
 				saveUser(UPDATE_BIRTHDAY); //修改生日
 				
 			}
 		}
 	};
 	
 	/**
 	 * Turns a year-month-day string into month and day text: "1990-05-20" gives "05月20日".
 	 */
 	private String getDate(String d){
 		String[] dates = d.split("-");
 		return dates[1] + "月" + dates[2] + "日";
 	}
 	
 	@Override
 	protected void onDestroy() {
 		super.onDestroy();
 		// Removes the receiver registered in onCreate, then clears the field so it is not removed
 		// twice.
 		if (mBroadcastReceiver != null) {
 			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
 		}
 		mBroadcastReceiver = null;
 	}
 	
 	/**
 	 * Maps a month (1 to 12) and day to a star sign; arr holds, for each month, the first day of
 	 * the next sign, and astro has 13 entries so late December wraps to 摩羯座.
 	 */
 	private String getAstro(int month,int day){
 		String[] astro = new String[] { "摩羯座", "水瓶座", "双鱼座", "白羊座","金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座","射手座", "摩羯座" };//月份－1
 		int[] arr = new int[] { 20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22 };
        // A day before the cut-off keeps the earlier sign: January 15 is below arr[0]=20, so n=0
        // gives 摩羯座; December 25 is not below arr[11]=22, so n=12 gives 摩羯座; March 21 gives n=3,
        // 白羊座.
        int n =  day < arr[month - 1] ? (month - 1) : month;
        return astro[n];
 	}
 	
 	/**
 	 * 保存个人信息
 	 * @param type
 	 */
 	private void saveUser(int type){
 		// name adds an empty nickName field to every request except the nickname update, which
 		// sends the real one in date instead.
 		String name = "";
 		String date = "";
 		// The image is encoded on every save whatever the type, and whitespace such as line breaks
 		// is then stripped from the Base64 text.
 		String s = MethodUtil.imgToBase64(photoPath,photo,null,this);
 		if(s != null){
 			Pattern p = Pattern.compile("\\s*|\t|\r|\n");	
 			s = p.matcher(s).replaceAll(""); 
 		}
 		// Text fields go through JSONObject.quote, which adds the quotes and escapes; blood type
 		// is inserted raw between quotes, and gender as a bare number.
 		switch (type) {
		case UPDATE_AVATAR: //头像
			name = ",\"nickName\":\"\"";
			date = "\"base64Avatar\":\""+(photo==null?"":s)+"\"";
			break;
		case UPDATE_SEX: //性别
			name = ",\"nickName\":\"\"";
			date = "\"gender\":"+updateSex;
			break;
		case UPDATE_BLOODTYPE: //血型
			name = ",\"nickName\":\"\"";
			date = "\"bloodType\":\""+bloodType.getText().toString()+"\"";
			break;
		// The only case with no name part, so the body holds a single nickName field.
		case UPDATE_NICKNAME://昵称
			date = "\"nickName\":"+JSONObject.quote(nickName.getText().toString());
			break;
		case UPDATE_SIGNATURE://签名
			name = ",\"nickName\":\"\"";
			date = "\"signature\":"+JSONObject.quote(signature.getText().toString());
			break;
		case UPDATE_BIRTHDAY://生日
			name = ",\"nickName\":\"\"";
			date = "\"birthday\":"+JSONObject.quote(upDate);
			break;
		default:
			break;
		}
 		
 		// For a female gender choice the body is {"request":{"token":"…", "gender":2,"nickName":""
 		// }}.
 		json = "{\"request\":{\"token\":\""+MethodUtil.user.getToken()+"\", "+date+name+" }}";
		// Runs the save on the caller's thread; the result arrives in mSaveRun's callback.
		mSaveRun.run();
 	}
}
