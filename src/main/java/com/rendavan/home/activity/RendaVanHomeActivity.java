/*
 * Hosts the app's home screen: a four-page pager with a bottom tab bar, a background login
 * restore, and app-wide broadcast handling. On the first run it adds a launcher shortcut, opens
 * the intro screen and creates the database. It then rebuilds the shared MethodUtil.user from the
 * saved token and id and runs a chain of asynchronous requests: account info, then the chat user
 * lookup and chat login, then sign-in status and login time. One broadcast receiver handles
 * connectivity, theme-follow, comment, account-freeze and chat-status actions, and keeps the
 * shared unread counters and the red message dot up to date. A "follow_themes" broadcast leads
 * through the handler, themeRun, setThemes and showDialog, and ends in follwThemesRun, which posts
 * the selected theme ids.
 */
package com.rendavan.home.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.FindCardActivity;
import com.rendavan.activity.brooderbox.LoginHintDialog;
import com.rendavan.activity.brooderbox.UpdateAppDialog;
import com.rendavan.activity.daily.DailyActivity;
import com.rendavan.activity.personal.ChatActivity;
import com.rendavan.activity.personal.PersonCenterFragment;
import com.rendavan.activity.shop.ShoppingActivity;
import com.rendavan.activity.setting.SettingActivity;
import com.rendavan.adapter.HomePagerAdapter;
import com.rendavan.adapter.ThemeAdapter;
import com.rendavan.db.DBManager;
import com.rendavan.entity.SigninStatus;
import com.rendavan.entity.ThemeDetailEntity;
import com.rendavan.entity.ThemeEntity;
import com.rendavan.entity.UserEntity;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.JsonImUser;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.LauncherUtil;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.NoScrollViewPage;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Handles clicks for the four tab views itself. The tab index used everywhere is 0 daily, 1 card,
 * 2 shopping and 3 personal center.
 */
@SuppressLint("NewApi")
public class RendaVanHomeActivity extends FragmentActivity implements
		OnClickListener {

	private NoScrollViewPage vp;
	private View daily;
	private TextView dailyText;
	private ImageView dailyImg;
	private View card;
	private TextView cardText;
	private ImageView cardImg;
	private View shopping;
	private TextView shoppingText;
	private ImageView shoppingImg;
	private View my;
	private TextView myText;
	private ImageView myImg;
	/**
	 * Resolved once in onCreate; pageTab uses colorOn for the selected tab's text and colorOff for
	 * the others.
	 */
	private int colorOn;
	private int colorOff;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private FindCardActivity fc;
	private ShoppingActivity shopFragment;
	private PersonCenterFragment mPersonCenterFragment;
	/**
	 * themesTag holds the theme groups as returned by the server, and themes holds the flattened
	 * list bound to the follow dialog; themeRun clears both before every fetch.
	 */
	private List<ThemeDetailEntity> themes = new ArrayList<ThemeDetailEntity>();
	private List<ThemeEntity> themesTag = new ArrayList<ThemeEntity>();
	private ThemeAdapter adapter;
	/**
	 * Shared toast whose custom view must contain R.id.toast_text, because every caller looks that
	 * view up before showing it.
	 */
	private Toast t;
	private ConnectivityManager mConnectivityManager;
	private NetworkInfo netInfo;
	/**
	 * Request body written by the follow dialog's click handler and read by follwThemesRun when it
	 * runs, so it must be set first.
	 */
	private String json = "";
	/**
	 * Read when each request URL is built, not when a runnable is created, so later reassignments
	 * affect the next request.
	 */
	private String token;
	private int userId;
	private Context mContext;
	/**
	 * Last status extra from an "account_freeze" broadcast, kept so onRestart can choose the
	 * dialog type.
	 */
	private String mDialogStatus;
	/**
	 * Last pager position read before a red-dot decision; 3 is the personal center page, where the
	 * dot is always hidden.
	 */
	private int fragmentIndex;
	private ImageView mMessageStatusImg;
	private String mVersion;
	/**
	 * Set when a freeze change arrives while the app is in the background; onRestart shows the
	 * dialog and clears the flag.
	 */
	private boolean isShowDialog;
	/**
	 * Kept so that the same listener instance can be unregistered before it is replaced, and again
	 * in onDestroy.
	 */
	private EMEventListener mEventListener;
	private ZipFile mZipFile;
	/**
	 * List order is the page index that onClick, pageTab and fragmentIndex rely on.
	 */
	private List<Fragment> fragments;
	private NoScrollViewPage viewPager;
	private HomePagerAdapter mHomePagerAdapter;
	private final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rendavan_home_layout);
		mContext = this;
		// The "guide" preferences hold only the "install" flag, which gates the first-run block
		// below.
		SharedPreferences sharedPreferences = getSharedPreferences("guide", MODE_PRIVATE); 
		//注册广播
		IntentFilter mFilter = new IntentFilter();
		// The receiver is registered before the login chain starts, so the "rendavan_im_status"
		// broadcast sent after chat login reaches it.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction("follow_themes");
		mFilter.addAction("comment_status");
		mFilter.addAction("account_freeze");
		mFilter.addAction("rendavan_im_status");
		registerReceiver(myNetReceiver, mFilter);
		int firstInstall = sharedPreferences.getInt("install", 0);
		// A missing key reads as 0, so this block runs until "install" has been written as 1.
		if(firstInstall == 0){
			String brand = Build.BRAND;
			// Devices whose brand is Meizu, in any letter case, get no shortcut.
			if("Meizu".equalsIgnoreCase(brand)){
			}else{
				// The existing shortcut is looked up by the app name so that a second copy is not
				// added.
				if (!LauncherUtil.isShortCutExist(mContext, getResources().getString(R.string.app_name))){
					addShortcut(getResources().getString(R.string.app_name));
				}
			}
			Intent intent1=new Intent(this, SecondLayoutIntro.class);
			startActivity(intent1);
			Editor edit = sharedPreferences.edit();
			edit.putInt("install", 1);
			// commit writes synchronously, so the flag is stored before the database is created.
			edit.commit();
			createDB();
		}
		SharedPreferences userSPF = getSharedPreferences("loginToken",MODE_PRIVATE);
		SharedPreferences userSPF1 = getSharedPreferences("loginId",MODE_PRIVATE);
		token = userSPF.getString("token", null);
		userId = userSPF1.getInt("userId", 0);
		// A saved login needs both a token and a non-zero id; anything less leaves the app logged
		// out.
		if (token != null && userId != 0) {
			// Holds only the token and id until mUserRun fills in the remaining fields
			// asynchronously.
			MethodUtil.user = new UserEntity();
			MethodUtil.user.setToken(token);
			MethodUtil.user.setId(userId);
			//初始化用户数据
			mUserRun.run();
		} else {
			MethodUtil.user = null;
		}
		colorOn = ContextCompat.getColor(this,R.color.orange);
		colorOff = ContextCompat.getColor(this,R.color.text_gray);
		t = MethodUtil.getToast(this);
		// initView also starts the update check and builds the pager, so the tab views exist
		// before any callback touches them.
		initView();
		init();
	}
	/**
	 * Sends the legacy launcher install-shortcut broadcast. The "duplicate" false extra asks the
	 * launcher not to add a second copy. The target is a MAIN/LAUNCHER intent for FirstActivity,
	 * so tapping the shortcut opens the normal entry screen.
	 */
	private void addShortcut(String name){
		Intent addShortcutIntent = new Intent(ACTION_ADD_SHORTCUT);
		addShortcutIntent.putExtra("duplicate", false);  
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);   
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.app_launcher);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.setClass(getApplicationContext(),FirstActivity.class);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
		sendBroadcast(addShortcutIntent);
	}

	/**
	 * 创建数据库
	 */
	private void createDB() {
		// Only the side effects of the constructor are wanted here; the handle is closed at once.
		DBManager dbm = new DBManager(this);
		dbm.closeDB();
	}
	
	/**
	 * Fetches account info for the saved token. It copies the fields onto the existing
	 * MethodUtil.user instead of replacing it, so that object must be non-null when the response
	 * arrives.
	 */
	private Runnable mUserRun =  new Runnable(){
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/"+"GetAccountInfo/"+token, new ResultCallback<ResponseObject<UserEntity>>() {
				@Override
				public void onError(Request request, Exception e) {
				}

				@Override
				public void onResponse(ResponseObject<UserEntity> response) {
					if(response!=null&&response.getResponse()!=null&&response.getResponse().getResult()!=null&&response.getResponse().isSuccess()){
						UserEntity user = response.getResponse().getResult();
						MethodUtil.user.setNickName(user.getNickName());
						MethodUtil.user.setGender(user.getGender());
						MethodUtil.user.setAvatar(user.getAvatar());
						MethodUtil.user.setBirthday(user.getBirthday());
						MethodUtil.user.setBloodType(user.getBloodType());
						MethodUtil.user.setSignature(user.getSignature());
						MethodUtil.user.setId(user.getId());
						MethodUtil.user.setIsfreeze(user.getIsfreeze());
						MethodUtil.user.setThaw_date(user.getThaw_date());
						MethodUtil.user.setThaw_time(user.getThaw_time());
						MethodUtil.user.setSpecialMark(user.getSpecialMark());
						// An account that is not frozen resets its entry in the "freeze"
						// preferences, keyed by the user id as a string, to 0.
						if(user.getIsfreeze() == 0){
							SharedPreferences sharedPreferences = mContext.getSharedPreferences("freeze", Context.MODE_PRIVATE);
							Editor edit = sharedPreferences.edit();
							edit.putInt(MethodUtil.user.getId()+"",0);edit.commit();
						}
						token = MethodUtil.user.getToken();
						// The follow-up requests run only after a successful account fetch, and
						// each reads the refreshed token.
						mGetImUserRun.run();
						// Sign-in status is requested only when MethodUtil.experience is set.
						if(MethodUtil.experience){
							mSignStatusRun.run();
						}
						//上传登陆时间
						mUpdateLoginTimeRun.run();
					}else{
						// A response without a successful result, including a null response, logs
						// out of chat, clears the user and deletes the saved token and id. onError
						// does nothing, so a network failure keeps the saved login.
						EMChatManager.getInstance().logout(new EMCallBack() {
			        		 @Override
			        		 public void onSuccess() {}
			        		 @Override
			        		 public void onProgress(int progress, String status) {}
			        		 @Override
			        		 public void onError(int code, String message) {}
			        	});
						MethodUtil.user = null;
						SharedPreferences userSPF = getSharedPreferences("loginToken",MODE_PRIVATE);
						SharedPreferences userSPF1 = getSharedPreferences("loginId",MODE_PRIVATE);
						userSPF.edit().remove("token").commit();
						userSPF1.edit().remove("userId").commit();
					}
				}
			});
		}
	};
	//获取签到信息
	private Runnable mSignStatusRun = new Runnable(){
		@Override
		public void run() {
			// Reads the token from MethodUtil.user directly rather than from the token field.
			OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/"+"GetSigninStatus/"+MethodUtil.user.getToken(), new ResultCallback<ResponseObject<SigninStatus>>() {
				@Override
				public void onError(Request request, Exception e) {

				}

				@Override
				public void onResponse(ResponseObject<SigninStatus> response) {
					if(response!=null&&response.getResponse()!=null&&response.getResponse().getResult()!=null){
						MethodUtil.user.setSigninStatus(response.getResponse().getResult());
					}
				}
			});
		}
	};
	//上传登陆时间
	private Runnable mUpdateLoginTimeRun = new Runnable(){
		@Override
		public void run() {
			// Fire-and-forget: both callbacks ignore the outcome.
			OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/"+"UpdateLoginTime/"+MethodUtil.user.getToken(), new ResultCallback<ResponseObject>() {
				@Override
				public void onError(Request request, Exception e) {
				}
				@Override
				public void onResponse(ResponseObject responseObject) {

				}
			});
		}
	};

	/**
	 * Asks for the count of unread comments, passing 0 and the current token as path segments, and
	 * stores it in the shared MethodUtil.unReadMessage.
	 */
	private Runnable mMyCommentUnReadRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/"
							+ "MyCommentUnRead_v2/" + 0 + "/" + token,
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {
						}

						@Override
						public void onResponse(ResponseObject response) {
							if (response != null && response.getResponse() != null) {
								MethodUtil.unReadMessage = response.getResponse()
										.getNumber();
								// Off page 3 the dot is shown when the count is above 0. It is
								// hidden only when unread letters are also 0. For example,
								// comments 0 with MethodUtil.unLetter 2 changes nothing, so the
								// dot keeps whatever the chat handler set.
								if (fragmentIndex != 3) {
									if (MethodUtil.unReadMessage > 0) {
										mMessageStatusImg.setVisibility(View.VISIBLE);
									} else if (MethodUtil.unReadMessage == 0
											&& MethodUtil.unLetter == 0) {
										mMessageStatusImg.setVisibility(View.GONE);
									}
								} else {
									mMessageStatusImg.setVisibility(View.GONE);
								}

							}
						}
					});
		}
	};
	private Runnable updateAppRun = new Runnable() {
		@Override
		public void run() {
			// Sends the current version. A non-empty URL in the response is treated as an
			// available update and is handed to UpdateAppDialog as "download_url"; an empty or
			// missing URL does nothing.
			OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/" + "GetAPPVersion/1/"+mVersion, new ResultCallback<ResponseObject>() {
				@Override
				public void onError(Request request, Exception e) {
				}

				@Override
				public void onResponse(ResponseObject response) {
					if (response != null && response.getResponse() != null	&& !TextUtils.isEmpty(response.getResponse().getUrl())) {
						Intent intent = new Intent(mContext, UpdateAppDialog.class);
						intent.putExtra("download_url", response.getResponse().getUrl());
						startActivity(intent);
					}
				}
			});
		}
	};
	/**
	 * 获取环信ID
	 */
	private Runnable mGetImUserRun = new Runnable(){
		// Looks up the chat account for the token, stores it on the user and logs in to chat with
		// its username and password.
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/" +
					"GetIMUserByToken/"+token, new ResultCallback<ResponseObject<JsonImUser>>() {

				@Override
				public void onError(Request request, Exception e) {
				}
				@Override
				public void onResponse(ResponseObject<JsonImUser> response) {
					if (response != null && response.getResponse() != null && response.getResponse().getResult() != null) {
						MethodUtil.user.setImUser(response.getResponse().getResult().getIMUser());
						EMChatManager.getInstance().login(MethodUtil.user.getImUser().getUserName(), MethodUtil.user.getImUser().getPassword(), new EMCallBack() {
							@Override
							public void onSuccess() {
								// Loading groups and conversations and broadcasting the chat
								// status are posted to the UI thread.
								runOnUiThread(new Runnable(){
				                    @Override
				                    public void run() {
				                        EMGroupManager.getInstance().loadAllGroups();
				                        EMChatManager.getInstance().loadAllConversations();
				                        Intent intent = new Intent("rendavan_im_status");
										mContext.sendBroadcast(intent);
				                    }
				                });
							}
							@Override
							public void onProgress(int progress, String status) {}
							@Override
							public void onError(int code, String message) {}
						});
					}

					// The previous listener is removed before a new one is added, so repeated runs
					// of mUserRun, such as after a freeze broadcast, never stack listeners. This
					// step runs even when the lookup failed.
					EMChatManager.getInstance().unregisterEventListener(mEventListener);
					EMChatManager.getInstance().registerEventListener(mEventListener = new EMEventListener(){
						@Override
						public void onEvent(EMNotifierEvent event) {
							switch (event.getEvent()) {
							case EventNewMessage:
								//获取到message
								Intent intent = new Intent("rendavan_im_status");
								mContext.sendBroadcast(intent);
								// A system notification is posted only when the app is not in the
								// foreground.
								if(!MethodUtil.isAppOnForeground(mContext)){
								EMMessage message = (EMMessage) event.getData();
								// Non-text message bodies fall back to an empty text body, so the
								// notification text is blank instead of failing.
								TextMessageBody txtBody = message.getBody() instanceof TextMessageBody ? (TextMessageBody) message.getBody() : new TextMessageBody("");
								String nickName = "";
								String avatar = "";
								// Sender nickname and avatar come from message attributes; if
								// either is missing the exception is logged and the empty defaults
								// remain.
								try {
									nickName = message.getStringAttribute("fromChatNickname");
									avatar = message.getStringAttribute("fromChatAvatar");
								} catch (EaseMobException e) {
									e.printStackTrace();
								}
								NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
								// 实例化Intent
								Intent i = new Intent(mContext, ChatActivity.class);
								i.putExtra("chat_username", message.getFrom());
								i.putExtra("chat_nickname", nickName);
								i.putExtra("chat_avatar", avatar);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending
								// intent, so its extras always point to the latest sender.
								PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
								mBuilder
								.setContentTitle(nickName)
								.setContentText(txtBody.getMessage())
								.setContentIntent(pendingIntent)
								.setWhen(System.currentTimeMillis())
								.setPriority(Notification.PRIORITY_DEFAULT)
								.setOngoing(false).setDefaults(Notification.DEFAULT_VIBRATE)
								.setSmallIcon(R.drawable.app_launcher);
								// 使用build()构建Notification
								Notification notification = mBuilder.build();
								notification.flags = Notification.FLAG_AUTO_CANCEL;// 点击后自动清除
								// Fixed id 2 makes each new message replace the previous
								// notification; freeze notices use id 1, so the two never
								// overwrite each other.
								notificationManager.notify(2, notification);
								}
								break;
							case EventOfflineMessage:
								//获取到离线消息列表
								List<EMMessage> data1 = (List<EMMessage>) event.getData();
								break;
							default:
								break;
							}
						}
					});
				}
			});
		}
	};

	private void init() {
	}

	/**
	 * Walks the entries of an asset zip and decodes each one from the stream while it is
	 * positioned at that entry. Non-image entries give a null bitmap. An entry named
	 * test/daily_on.png replaces the daily tab icon.
	 */
	private void initPackage() throws IOException {
	        InputStream inputStream = mContext.getAssets().open("test.zip");
	        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
	        ZipEntry entry = zipInputStream.getNextEntry();
	        ArrayList<ZipEntry> pics = new ArrayList<ZipEntry>();
	        while(entry!=null){
	                 pics.add(entry);
	                 Bitmap bitmap = BitmapFactory.decodeStream(zipInputStream);
	                 Toast.makeText(mContext, "---"+entry.getName()+" bitmap = "+bitmap, Toast.LENGTH_LONG).show();
	                 if(entry.getName().equals("test/daily_on.png")&&bitmap!=null){
	                	 dailyImg.setImageBitmap(bitmap);
	                 }
	                 entry = zipInputStream.getNextEntry();
	        }
	}
	/**
	 * 初始化view
	 */
	private void initView() {
		// The version must be read before updateAppRun, because the URL is built from mVersion.
		mVersion = SettingActivity.getVersion(this);
		updateAppRun.run();
		mMessageStatusImg = (ImageView) this.findViewById(R.id.message_status_img);
		daily = (View) this.findViewById(R.id.daily);
		daily.setOnClickListener(this);
		dailyText = (TextView) this.findViewById(R.id.daily_text);
		dailyImg = (ImageView) this.findViewById(R.id.daily_img);
		card = (View) this.findViewById(R.id.post);
		card.setOnClickListener(this);
		cardText = (TextView) this.findViewById(R.id.post_text);
		cardImg = (ImageView) this.findViewById(R.id.post_img);
		shopping = (View) this.findViewById(R.id.shopping);
		shopping.setOnClickListener(this);
		shoppingText = (TextView) this.findViewById(R.id.shopping_text);
		shoppingImg = (ImageView) this.findViewById(R.id.shopping_img);
		my = (View) this.findViewById(R.id.my);
		my.setOnClickListener(this);
		myText = (TextView) this.findViewById(R.id.my_text);
		myImg = (ImageView) this.findViewById(R.id.my_img);
		viewPager = (NoScrollViewPage) findViewById(R.id.show_page);
		// Pages are added in tab order, so the pager index equals the tab index.
		fragments = new ArrayList<Fragment>();
		DailyActivity da=new DailyActivity();
		fc = new FindCardActivity();
		shopFragment = new ShoppingActivity();
		fragments.add(da);
		fragments.add(fc);
		fragments.add(shopFragment);
		mPersonCenterFragment = new PersonCenterFragment();
		fragments.add(mPersonCenterFragment);
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(mHomePagerAdapter);
		
		// onPageSelected fires on swipes and on programmatic page changes, keeping the tab bar in
		// step with the visible page.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int arg0) {
				pageTab(arg0);
			}
			
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ai_mon_home, menu);
		return true;
	}

	/**
	 * pageTab is called directly as well, because setCurrentItem does not report a selection when
	 * the page is already current. Opening the personal center also hides the red dot.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.daily) {
			this.pageTab(0);
			viewPager.setCurrentItem(0);
		} else if (id == R.id.post) {
			this.pageTab(1);
			viewPager.setCurrentItem(1);
		} else if (id == R.id.shopping) {
			this.pageTab(2);
			viewPager.setCurrentItem(2);
		} else if (id == R.id.my) {
			this.pageTab(3);
			viewPager.setCurrentItem(3);
			mMessageStatusImg.setVisibility(View.GONE);
		}

	}

	/**
	 * Highlights the tab at index i and resets the other three. Indices outside 0 to 3 change
	 * nothing.
	 */
	public void pageTab(int i) {
		if (i == 0) {
			dailyImg.setImageResource(R.drawable.daily_on);
			dailyText.setTextColor(colorOn);
			cardImg.setImageResource(R.drawable.post_off);
			cardText.setTextColor(colorOff);
			myImg.setImageResource(R.drawable.my_off);
			myText.setTextColor(colorOff);
			shoppingImg.setImageResource(R.drawable.shopping_off);
			shoppingText.setTextColor(colorOff);

		} else if (i == 1) {
			cardImg.setImageResource(R.drawable.post_on);
			cardText.setTextColor(colorOn);
			dailyImg.setImageResource(R.drawable.daily_off);
			dailyText.setTextColor(colorOff);
			myImg.setImageResource(R.drawable.my_off);
			myText.setTextColor(colorOff);
			shoppingImg.setImageResource(R.drawable.shopping_off);
			shoppingText.setTextColor(colorOff);

		} else if (i == 2) {
			shoppingImg.setImageResource(R.drawable.shopping_on);
			shoppingText.setTextColor(colorOn);
			dailyImg.setImageResource(R.drawable.daily_off);
			dailyText.setTextColor(colorOff);
			myImg.setImageResource(R.drawable.my_off);
			myText.setTextColor(colorOff);
			cardImg.setImageResource(R.drawable.post_off);
			cardText.setTextColor(colorOff);
		} else if (i == 3) {
			myImg.setImageResource(R.drawable.my_on);
			myText.setTextColor(colorOn);
			cardImg.setImageResource(R.drawable.post_off);
			cardText.setTextColor(colorOff);
			dailyImg.setImageResource(R.drawable.daily_off);
			dailyText.setTextColor(colorOff);
			shoppingImg.setImageResource(R.drawable.shopping_off);
			shoppingText.setTextColor(colorOff);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session calls are paired, pausing here and resuming in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Re-syncs the tab highlight with the current page after returning to this screen.
		if (viewPager != null) {
			pageTab(viewPager.getCurrentItem());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the shared user makes the rest of the app treat the session as logged out once
		// this screen is gone.
		MethodUtil.user = null;
		EMChatManager.getInstance().unregisterEventListener(mEventListener);
		if(myNetReceiver != null){
			unregisterReceiver(myNetReceiver);
		}
	}
	/**
	 * One receiver handles all five registered actions on the main thread. The toast text view is
	 * looked up for every action, even though only the connectivity case uses it.
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			TextView tv = (TextView) t.getView().findViewById(R.id.toast_text);
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				netInfo = mConnectivityManager.getActiveNetworkInfo();
				// 判断当前网络是否已经连接
				if (netInfo != null && netInfo.isAvailable()) {
					MethodUtil.network = 1;
				} else {
					// 无网络期间，没有获取最新
					MethodUtil.network = 0;
					tv.setText("没有互联网连接");
					t.show();
				}
			} else if (action.equals("follow_themes")) {
				// Waits 2000 ms, then the handler's message 1 runs themeRun.
				handler.sendEmptyMessageDelayed(1, 2000);
			} else if(action.equals("comment_status")){
				// Only a logged-in user is refreshed. On page 3 the fragment's own unread runnable
				// is also scheduled after 500 ms, and the activity's count is always refreshed to
				// update the red dot.
				if(MethodUtil.user != null){
					token = MethodUtil.user.getToken();
					fragmentIndex = viewPager.getCurrentItem();
					if(fragmentIndex==3){
						handler.postDelayed(mPersonCenterFragment.mMyCommentUnReadRun, 500);
					}
					mMyCommentUnReadRun.run();
				}
			}else if(action.equals("account_freeze")){
				String status = intent.getStringExtra("status");
				mDialogStatus = status;
				// A status that matches the known state, "true" with isfreeze 1 or "false" with
				// isfreeze 0, shows nothing. An unfreeze that matches still re-fetches the
				// account.
				if(MethodUtil.user.getIsfreeze() == 1 && "true".equals(status)){
					//可显示冻结状态弹窗
				}else if(MethodUtil.user.getIsfreeze() == 0 && "false".equals(status)){
					//可显示解冻状态弹窗
					mUserRun.run();
				}else{
					// A change of state reaches this branch. For example, isfreeze 0 with status
					// "true" posts the freeze notice with id 1, resets the freeze preference, and
					// opens dialog type 1 now or after the next restart, then re-fetches the
					// account.
					String contentText = "";
					if("true".equals(status)){
						contentText = "o(≧口≦)o已被萌热娘关进小黑屋，时间到了再放你出来！";
					}else{
						contentText = "账号被解冻啦o(*￣▽￣*)ゞ 下次不要再犯错咯！";
					}
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
					// 实例化Intent
					Intent i = new Intent(context, RendaVanHomeActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent pendingIntent = PendingIntent
							.getActivity(context, 0, i, 0);
					mBuilder.setContentTitle("萌热")
							.setContentText(contentText)
							.setContentIntent(pendingIntent)
							.setWhen(System.currentTimeMillis())
							.setPriority(Notification.PRIORITY_DEFAULT)
							.setOngoing(false)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setSmallIcon(R.drawable.app_launcher);
					// 使用build()构建Notification
					Notification notification = mBuilder.build();
					notification.flags = Notification.FLAG_AUTO_CANCEL;// 点击后自动清除
					notificationManager.notify(1, notification);
					SharedPreferences sharedPreferences = mContext.getSharedPreferences("freeze", Context.MODE_PRIVATE);
					Editor edit = sharedPreferences.edit();
					edit.putInt(MethodUtil.user.getId()+"",0);edit.commit();
					// A background app defers the dialog to onRestart instead of starting an
					// activity.
					if(MethodUtil.isAppOnForeground(mContext)){
						if("true".equals(status)){
							Intent intent2 = new Intent(mContext,LoginHintDialog.class);
							intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent2.putExtra("type", 1);
							mContext.startActivity(intent2);
						}else{
							Intent intent2 = new Intent(mContext,LoginHintDialog.class);
							intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent2.putExtra("type", 2);
							mContext.startActivity(intent2);
						}
					}else{
						isShowDialog = true;
					}
					mUserRun.run();
				}
			}else if(action.equals("rendavan_im_status")){
				// Counts unread chat conversations. The personal center's chat dot is updated only
				// once that fragment has created its view. MethodUtil.unLetter keeps its old value
				// when the list is null. The page dot follows the same rules as the comment count.
				if(MethodUtil.user != null){
					fragmentIndex = viewPager.getCurrentItem();
					List<String> unReadIms = EMChatManager.getInstance().getConversationsUnread();
					if(mPersonCenterFragment.getmImStatusImg() != null){
						if(unReadIms != null && unReadIms.size()>0){
							mPersonCenterFragment.getmImStatusImg().setVisibility(View.VISIBLE);
						}else{
							mPersonCenterFragment.getmImStatusImg().setVisibility(View.GONE);
						}
					}
					if(unReadIms !=null){	
						MethodUtil.unLetter = unReadIms.size();
					}
					if(fragmentIndex!=3){
						if(unReadIms !=null && unReadIms.size()>0){	
							mMessageStatusImg.setVisibility(View.VISIBLE);
						}else if(MethodUtil.unReadMessage == 0
								&& MethodUtil.unLetter == 0){
							mMessageStatusImg.setVisibility(View.GONE);
						}
					}else{
						mMessageStatusImg.setVisibility(View.GONE);
					}
				}
			}
		}
	};
	/**
	 * Created on the main thread with the activity, so themeRun is started on the UI thread after
	 * the delay.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				themeRun.run();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 主题模板
	 */
	private Runnable themeRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.service.example/am-v30/api/" + "GetThemes_v2",
					new ResultCallback<ResponseObject<List<ThemeEntity>>>() {
						@Override
						public void onResponse(ResponseObject<List<ThemeEntity>> response) {
							themes.clear();
							themesTag.clear();
							if (response != null && response.getResponse() != null&& response.getResponse().getResult() != null) {
								for (int i = 0; i < response.getResponse().getResult().size(); i++) {
									 themesTag.add(response.getResponse().getResult().get(i));
								}
								setThemes();
							}
						}

						@Override
						public void onError(Request request, Exception e) {
							setThemes();
						}
					});
		}
	};
	
	/**
	 * 关注主题
	 */
	private Runnable follwThemesRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService.postJson("http://app.service.example/am-v30/api/"+ "FollowThemes_v2/" + token, json,
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {
						}

						@Override
						public void onResponse(ResponseObject response) {
							if (response != null
									&& response.getResponse() != null
									&& response.getResponse().isSuccess())
							{

							}
						}
					});
		}
	};

	/**
	 * Refreshes the unread counts whenever the screen becomes visible. On page 3 the fragment's
	 * runnable runs at once rather than after a delay. A logged-out user gets no dot.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(MethodUtil.user != null){
			token = MethodUtil.user.getToken();
			fragmentIndex = viewPager.getCurrentItem();
			if(fragmentIndex==3){
				mPersonCenterFragment.mMyCommentUnReadRun.run();
			}
			mMyCommentUnReadRun.run();
		}else{
			mMessageStatusImg.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows the deferred freeze dialog once: status "true" gives type 1, and any other value gives
	 * type 2.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(isShowDialog){
			if("true".equals(mDialogStatus)){
				Intent intent2 = new Intent(mContext,LoginHintDialog.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.putExtra("type", 1);
				mContext.startActivity(intent2);
			}else{
				Intent intent2 = new Intent(mContext,LoginHintDialog.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.putExtra("type", 2);
				mContext.startActivity(intent2);
			}
			isShowDialog = false;
		}
	}
	
	/**
	 * Builds the non-cancelable follow dialog. Its dismissal shows a welcome toast. The content
	 * view is set on the window after show, and the pager is reset to the daily page.
	 */
	private void showDialog() {
		AlertDialog dlg = new AlertDialog.Builder(this, R.style.dialog).create();
		dlg.setCancelable(false);
		dlg.show();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				((TextView) t.getView().findViewById(R.id.toast_text)).setText("欢迎加入熊窝");
				t.show();
			}
		});
		View view = LayoutInflater.from(this).inflate(R.layout.follow_dialog, null);
		GridView themeGridView = (GridView) view.findViewById(R.id.theme_gridview);
		View followTheme = view.findViewById(R.id.follow_theme);
		// Refreshes the token so follwThemesRun posts for the current user.
		if (MethodUtil.user != null) {
			token = MethodUtil.user.getToken();
		}
		followTheme.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) t.getView().findViewById(R.id.toast_text);
				// At least one theme must be selected; with none, a toast is shown and the dialog
				// stays open.
				if (adapter.getSelectThemes().size() == 0) {
					tv.setText("请选择1个以上的主题进行关注");
					t.show();
				} else {
					// With no logged-in user the click does nothing, and the dialog stays open.
					if (MethodUtil.user == null) {
					} else {
						String themesId = "";
						for (int i = 0; i < adapter.getSelectThemes().size(); i++) {
							// Builds a quoted, comma-separated list. For example, selected ids 3
							// and 7 give "3","7", and json becomes { "request":{ "themeIds":[
							// "3","7"],"type" : "1"}}.
							themesId = themesId + "\""+ adapter.getSelectThemes().get(i).getId() + "\"";
							if (i != adapter.getSelectThemes().size() - 1) {
								themesId = themesId + ",";
							}
						}
						json = "{ \"request\":{ \"themeIds\":[ " + themesId + "],\"type\" : \"1\"}}";
						follwThemesRun.run();
						dlg.dismiss();
					}
				}
			}
		});
		// The click handler reads this adapter only at click time, so creating it after the
		// listener is set works.
		adapter = new ThemeAdapter(themes, this, true);
		themeGridView.setAdapter(adapter);
		dlg.getWindow().setContentView(view);
		viewPager.setCurrentItem(0);
		pageTab(viewPager.getCurrentItem());
	}
	
	/**
	 * Appends every group's themes in server order to the list cleared by themeRun, then always
	 * opens the dialog.
	 */
	public void setThemes() {
		for (int j = 0; j < themesTag.size(); j++) {
			for (int i = 0; i < themesTag.get(j).getThemes().size(); i++) {
				themes.add(themesTag.get(j).getThemes().get(i));
			}
		}
		showDialog();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never finishes this activity; it moves the task to the background. On page 3 the
		// fragment's onBack must return true first, otherwise the key is consumed with no other
		// effect.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(viewPager.getCurrentItem()==3){
				if(mPersonCenterFragment.onBack()){
					moveTaskToBack(false);
				}
			}else {
				moveTaskToBack(false);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Exposes the pager so other code can read or change the current page.
	 */
	public NoScrollViewPage getViewPager() {
		return viewPager;
	}
}
