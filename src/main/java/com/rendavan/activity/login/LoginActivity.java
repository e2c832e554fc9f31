/*
 * Signs a user in, either with account and password or through Weibo, QQ or WeChat, and then sets
 * up the shared session, profile and chat connection. The password path goes from onClick through
 * mLoginRun. Each third-party path first fills the shared fields (openid, nickName, gender,
 * avatar) and builds thirdJson, then calls creatDialog and mThirdPartyLogin; the handler later
 * closes the dialog with message 1 (success) or 2 (failure). Both paths store the result in
 * MethodUtil.user before running mGetImUserRun and mUserRun, because those read the user's token.
 * When started with a "shop_login" extra, the activity returns "js_login" 1 after sign-in and 2
 * when the user goes back.
 */
package com.rendavan.activity.login;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.personal.ChatActivity;
import com.rendavan.activity.setting.SettingActivity;
import com.rendavan.entity.SigninStatus;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.JsonImUser;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.util.UsersAPI;
import com.rendavan.widget.MyEditText;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.squareup.okhttp.Request;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener
{
	public static final int END_SINA = 2;
	private EditText account;
	private MyEditText password;
	private TextView loginView;
	private ImageView loginBgView;
	private Context mContext;
	/**
	 * Every message goes through this one toast. Code sets the text of tv, which is the toast's
	 * text view, and then calls show(), so a bare show() repeats whatever text was set last.
	 */
	private Toast toast;
	private TextView tv;
	private AlertDialog dlg;
	/**
	 * Filled by QQ's doComplete or by the Weibo profile response, and read when thirdJson is built
	 * for those two paths.
	 */
	private String openid = "";
	private UserInfo mInfo;
	/**
	 * Non-empty only when the starting intent carried "shop_login". It decides whether back and
	 * sign-in finish plainly or first set a result carrying "js_login".
	 */
	private String mShopLogin;

	/** 新浪::授权信息 */
	private AuthInfo mAuthInfo;
	/**
	 * 新浪::SSO 授权, 仅客户端
	 */
	private SsoHandler mSsoHandler;
	/**
	 * 新浪::访问令牌
	 */
	private static Oauth2AccessToken accessToken;
	/**
	 * Weibo cancel and exception callbacks are forwarded here. Its handlers are empty, so those
	 * outcomes show nothing to the user.
	 */
	private AuthListener mLoginListener = new AuthListener();
    
	/** 微信API */
    private IWXAPI wxApi;
    private String nickName;
    private String gender;
    private String avatar;
    
    /**
     * 腾讯QQ登录
     */
    private Tencent mTencent;
    public QQAuth mQQAuth;
    private UserEntity user;
    
    /**
     * Request body for mThirdPartyLogin. It must be assigned before that runnable runs, because
     * the runnable reads it as it stands.
     */
    private String thirdJson = "";
    
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		// tv is looked up inside the toast's own view, so later setText calls change what this
		// toast shows.
		toast = MethodUtil.getToast(this);
		tv = (TextView)toast.getView().findViewById(R.id.toast_text);
		mContext = this;
		
		// 新浪 : 创建授权认证信息
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.weibo.com",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        
        // 腾讯QQ 
        mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        
        // Registered before any third-party flow can start and unregistered in onDestroy, so a
        // "wx.third.login" broadcast is only received while this activity exists.
        registerBoradcastReceiver();
        
        // Both checks are needed because getExtras() is null when the intent carries no extras.
        if(getIntent() != null && getIntent().getExtras() != null){
        	mShopLogin = getIntent().getExtras().getString("shop_login");
        }
		initView();
	}
	
	private void initView(){
		TextView intoRegister = (TextView)findViewById(R.id.register_text);
		MethodUtil.updateTextViewColor(intoRegister,"?",LoginActivity.this,false);
		intoRegister.setOnClickListener(this);
		TextView intoFindPassword = (TextView)findViewById(R.id.forget_text);
		intoFindPassword.setOnClickListener(this);
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
		loginView = (TextView)findViewById(R.id.login);
		loginView.setOnClickListener(this);
		findViewById(R.id.login_qq).setOnClickListener(this);
		findViewById(R.id.login_wx).setOnClickListener(this);
		findViewById(R.id.login_wb).setOnClickListener(this);
		password = (MyEditText)findViewById(R.id.password_edit);
		loginBgView = (ImageView)findViewById(R.id.rendavan_login_title);
		account = (EditText)findViewById(R.id.account_edit);
		// Prefills the account with the phone saved under "iphone" after the last successful
		// password login. An empty default leaves the field blank, and setSelection puts the
		// cursor at the end.
		SharedPreferences sharedPreferences = getSharedPreferences("iphone",
				Context.MODE_PRIVATE);
		String strAccount = sharedPreferences.getString("phone", "");
		password.setText("");
		account.setText(strAccount);
		account.setSelection(strAccount.length());
		
		// Swaps the header image while the password field has focus and back again when focus
		// leaves it.
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					loginBgView.setImageResource(R.drawable.login_pic_off);
				} else {
					loginBgView.setImageResource(R.drawable.login_pic_on);
				}
			}
		});
	}
	
	/** 转义要拼接进 JSON 字符串的值 */
	private static String jsonEscape(String value) {
		// A null value returns the text null, which callers wrap in quotes, so a missing field is
		// sent as the string "null" and not as JSON null.
		if (value == null) {
			return "null";
		}
		// JSONObject.quote escapes quotes, backslashes and control characters and adds surrounding
		// quotes. The substring drops those outer quotes because callers add their own; for
		// example a"b becomes "a\"b" and then a\"b.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	@Override
	public void onClick( View v )
	{
		switch( v.getId() )
		{
			// Back: a launch with "type" 2 opens the home activity and finishes. Otherwise it is a
			// plain back, unless this is a shop login, which first sets "js_login" 2 as the
			// result.
			case R.id.back:// 返回 按钮
				if(getIntent() != null){
					int type = getIntent().getIntExtra("type", 0);
					if(type == 2){
						Intent intent = new Intent(this, RendaVanHomeActivity.class);
						startActivity(intent);
						finish();
					}else if(TextUtils.isEmpty(mShopLogin))
						onBackPressed();
					else{
						Intent intent = new Intent();
						intent.putExtra("js_login", 2);
						setResult(Activity.RESULT_OK, intent);
						onBackPressed();
					}
				}else{
					onBackPressed();
				}
				break;
			// Only empty input is rejected, so whitespace passes and is sent as typed.
			case R.id.login:// 登入按钮
				if( TextUtils.isEmpty(account.getText().toString()) )
				{
					tv.setText("请输入账号");
					toast.show();
					return;
				}
				if( TextUtils.isEmpty(password.getText().toString()) )
				{
					tv.setText("请输入密码");
					toast.show();
					return;
				}
				// run() is called directly on the click. The request itself goes through
				// OkHttpClientService, which reports back through the callback.
				mLoginRun.run();
				break;
			case R.id.register_text:
				// Request code 1 makes onActivityResult fill in the returned phone and password
				// and sign in straight away.
				Intent intent = new Intent(this,RegisterActivity.class);
				intent.putExtra("activity_type", "register");
				startActivityForResult(intent,1);
				break;
			case R.id.forget_text:
				Intent intent1 = new Intent(this,RegisterActivity.class);
				intent1.putExtra("activity_type", "find_password");
				startActivity(intent1);
				break;
			case R.id.login_wx:
				onClickLoginWX();
				break;
			case R.id.login_qq:
				onClickLoginQQ();
				break;
			case R.id.login_wb:
				onClickLoginWB();
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 makes a held back key act only once. The branches match the back
		// button in onClick.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(getIntent() != null){
				int type = getIntent().getIntExtra("type", 0);
				if(type == 2){
					Intent intent = new Intent(this, RendaVanHomeActivity.class);
					startActivity(intent);
					finish();
				}else if(TextUtils.isEmpty(mShopLogin))
					onBackPressed();
				else{
					Intent intent = new Intent();
					intent.putExtra("js_login", 2);
					setResult(Activity.RESULT_OK, intent);
					onBackPressed();
				}
			}else{
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 	微信登录
	 */
	private void onClickLoginWX(){
		// Asks for the user-info scope, with a fixed state value. The sign-in result comes back to
		// mBroadcastReceiver as a local "wx.third.login" broadcast.
		SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "rendavan_wx_login";
        wxApi.sendReq(req);
	}

	private void onClickLoginWB()
	{
		// The SsoHandler is created once and reused. onActivityResult passes SSO results to it, so
		// it must still exist when the authorization screen returns.
		if (mSsoHandler == null && mAuthInfo != null) {
            mSsoHandler = new SsoHandler((Activity)mContext, mAuthInfo);
        }

        if (mSsoHandler != null) {
            mSsoHandler.authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle values) {
                	Oauth2AccessToken parsedToken = Oauth2AccessToken.parseAccessToken(values);
            		if (parsedToken != null && parsedToken.isSessionValid()) {
            			new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(parsedToken.getExpiresTime()));
            		}
                	// Token, expiry and uid come straight from the result bundle. The static
                	// accessToken built from them is reused by the UsersAPI thread and by
                	// LogoutAPI.
                	String token = values.getString("access_token");
            		String expires_in = values.getString("expires_in");
            		final String idstr = values.getString("uid");
            		accessToken = new Oauth2AccessToken(token, expires_in);
            		// Loads the Weibo profile with the token and uid. Only after this succeeds
            		// does the third-party login request get built and sent.
            		OkHttpClientService.getAsyn(
            				"https://api.weibo.com/2/users/show.json?access_token="+token+"&uid="+idstr,
            				new ResultCallback<String>()
							{
								// Failure here is silent: no dialog has been shown yet, so there
								// is nothing to dismiss.
								@Override
								public void onError( Request request, Exception e )
								{
								}
								
								@Override
								public void onResponse( String response )
								{
									// The shared fields are cleared first, so nothing from an
									// earlier QQ attempt survives into this request.
									String icon = null;
		            				gender = null;
		            				nickName = null;
		            				openid = null;
		            				// If any of the four keys is missing, getString throws. The
		            				// attempt then stops with a failure toast and no request is
		            				// sent.
		            				try
		            				{
		            					JSONObject jsonObject = new JSONObject(response);
		            					icon = jsonObject.getString("avatar_large");
		            					nickName = jsonObject.getString("name");
		            					openid = jsonObject.getString("id");
		            					gender = jsonObject.getString("gender");
		            				}
		            				catch( JSONException e )
		            				{
		            					e.printStackTrace();
		            					tv.setText("登录失败");
		            					toast.show();
		            					return;
		            				}
									// Each of these fragments starts with a comma because they are
									// appended one after another after deviceId, inside the
									// request object.
									String appVersion = ",\"appVersion\":\"" + SettingActivity.getVersion(mContext) + "\"";
									String phoneModel = ",\"phoneModel\":\"" + Build.BRAND + " " + Build.MODEL + "\"";
									String systemVersion = ",\"systemVersion\":\" Android " + Build.VERSION.RELEASE + "\"";
									String marketVersion = ",\"marketVersion\":\"" + MethodUtil.getChannelName(mContext) + "\"";
									// type 3 marks Weibo, where QQ uses 2 and WeChat uses 1.
									// gender is always sent as 0, and the parsed gender is not put
									// into the body.
									thirdJson = "{\"request\":{\"uniqueId\":\""+jsonEscape(openid)+"\",\"type\":3,"
		            						+ "\"nickName\":\""+jsonEscape(nickName)+"\",\"gender\":0,\"avatar\":\""+jsonEscape(icon)+"\","
		            								+ "\"bloodType\":\"保密\",\"signature\":\"\",\"deviceId\":\""+MethodUtil.getOnlyCode(mContext)+"\""+appVersion+phoneModel+systemVersion+marketVersion+"}}";
		            				// The dialog must exist before the request starts, because the
		            				// handler's success and failure messages dismiss it.
		            				creatDialog();
		            		 		mThirdPartyLogin.run();
                    				
                    				new LogoutAPI(mContext, "YOUR_WEIBO_APP_KEY", accessToken);
								}
                    			
            				});

            		// A second profile lookup runs on its own thread through UsersAPI with
            		// SinaRequestListener, independent of the OkHttp request above.
            		new Thread(new Runnable() {
            			@Override
            			public void run() {
            				UsersAPI userApi = new UsersAPI(mContext, "YOUR_WEIBO_APP_KEY", accessToken);
            				userApi.show(idstr, new SinaRequestListener());
            			}
            		}).start();
                
                }

                @Override
                public void onCancel() {
                    if (mLoginListener != null) 
                    {
                        mLoginListener.onCancel();
                    }
                    
                }

                @Override
				public void onWeiboException(WeiboException e)
				{
                    if (mLoginListener != null) 
                    {
                        mLoginListener.onWeiboException(e);
                    }
					
				}
               
            });
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        if (resultCode == RESULT_OK) {
        	if (mSsoHandler != null) 
        	{
        		mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        	}
        	// After registering, the returned phone and password are used to sign in at once, and
        	// "follow_themes" is broadcast.
        	if(requestCode==1){
    			account.setText(data.getStringExtra("phone"));
    			password.setText(data.getStringExtra("password"));
    			mLoginRun.run();
		        Intent intent = new Intent("follow_themes");
		        sendBroadcast(intent);
    		}
        }
    }
    
    /**
     * 腾讯QQ获取用户信息
     */
    private void updateUserInfo() {
        // Runs only while the QQAuth session is valid. Otherwise no profile is fetched and no
        // login request is sent.
        if (mQQAuth != null && mQQAuth.isSessionValid()) {
            IUiListener listener = new IUiListener() {
                @Override
                public void onError(UiError e) {
                }
                @Override
                public void onComplete(final Object response) {
                    JSONObject json = (JSONObject)response;
                    // Each key is read in its own try, so a missing nickname, avatar or gender
                    // leaves that field at its earlier value and the other fields are still read.
                    try
					{
                    	nickName = ((JSONObject) response).getString("nickname");
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
                    try {
                    	avatar = json.getString("figureurl_qq_2");
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                } 
	                try
					{
						gender = json.getString("gender");
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
					String appVersion = ",\"appVersion\":\"" + SettingActivity.getVersion(mContext) + "\"";
					String phoneModel = ",\"phoneModel\":\"" + Build.BRAND + " " + Build.MODEL + "\"";
					String systemVersion = ",\"systemVersion\":\" Android " + Build.VERSION.RELEASE + "\"";
					String marketVersion = ",\"marketVersion\":\"" + MethodUtil.getChannelName(mContext) + "\"";
					// type 2 marks QQ. uniqueId comes from the openid set in BaseUiListener's
					// doComplete during onClickLoginQQ.
					thirdJson = "{\"request\":{\"uniqueId\":\""+jsonEscape(openid)+"\",\"type\":2,"
	        						+ "\"nickName\":\""+jsonEscape(nickName)+"\",\"gender\":0,\"avatar\":\""+jsonEscape(avatar)+"\","
	        								+ "\"bloodType\":\"保密\",\"signature\":\"\",\"deviceId\":\""+MethodUtil.getOnlyCode(mContext)+"\""+appVersion+phoneModel+systemVersion+marketVersion+"}}";
					creatDialog();
	        		 mThirdPartyLogin.run();       				
                }
                @Override
                public void onCancel() {
                }
            };
            // The UserInfo is built from QQAuth's token and fetches the profile asynchronously
            // into the listener above.
            mInfo = new UserInfo(this, mQQAuth.getQQToken());
            mInfo.getUserInfo(listener);
        } 
    }
    
    /**
     * 登录腾讯QQ
     */
    public void onClickLoginQQ() {
        // Without a valid session, login asks for the "all" scope. On completion, doComplete
        // starts the profile fetch and stores the returned openid.
        if (!mQQAuth.isSessionValid()) {
            IUiListener listener = new BaseUiListener() {
                @Override
                protected void doComplete(JSONObject values) {
                    updateUserInfo();
                    if( mQQAuth != null ) {}
                    try
					{
						openid = values.getString("openid");
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
                }
            };
            mTencent.login(this, "all", listener);
        } else {
            mQQAuth.logout(this);
            updateUserInfo();
        } 
    }
    
    /**
     * Adapter that casts the QQ response to JSONObject and passes it to doComplete. Errors and
     * cancels are ignored, so they show nothing.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
        	doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onCancel() {
        }
    }
        
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause under the same page name, "login", so the analytics agent can time
        // each visit to this screen.
        TCAgent.onPageStart(this, "login");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "login");
    }
    
	/**
	 * Parses the UsersAPI profile and then logs the Weibo token out with a null listener. If
	 * parsing fails, jsonObject stays null, the next getString throws, and the catch ends the
	 * call.
	 */
	private class SinaRequestListener implements RequestListener {
        @Override
        public void onComplete(String response) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				Message msg = Message.obtain();
				String idstr = jsonObject.getString("idstr");
				String userName = jsonObject.getString("name");
				String avatar_url = jsonObject.getString("avatar_hd");
				new LogoutAPI(mContext, "YOUR_WEIBO_APP_KEY", accessToken).logout(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
		}
	}
	
	private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Only parses the token and formats its expiry. It keeps no state and shows nothing.
			Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
			if (accessToken != null && accessToken.isSessionValid()) {
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(accessToken.getExpiresTime()));
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
		}

		@Override
		public void onCancel() {
		}
	}
	
	private Runnable mLoginRun = new Runnable() {
		
		@Override
		public void run() {
			// Body is {"request":{"account":...,"md5Password":...}}. The account is escaped, and
			// the password is sent only as the hash returned by MethodUtil.md5.
			String mLoginJson = "{\"request\":{\"account\":\""+jsonEscape(account.getText().toString())+"\", "
					+ "\"md5Password\":\""+MethodUtil.md5(password.getText().toString())+"\" }}";
			OkHttpClientService.postJson("http://app.service.example/am-v30/api/UserLogin",mLoginJson,
					new ResultCallback<ResponseObject<UserEntity>>()
					{
						
						@Override
						public void onError( Request request, Exception e )
						{
							// Network failure shows a generic failure toast and leaves the fields
							// as typed, so the user can try again.
							tv.setText("登录失败");
							toast.show();
						}
						
						@Override
						public void onResponse( ResponseObject<UserEntity> response )
						{
							tv.setText(response.getResponse().getMessage());
							// Success needs a non-null result. Otherwise the toast shows the
							// server message set just above.
							if( response != null && response.getResponse() != null && response.getResponse().getResult() != null )
							{
								// The user is stored before the follow-up runnables start, because
								// mGetImUserRun and mUserRun build their URLs from its token.
								MethodUtil.user = response.getResponse().getResult();
								mGetImUserRun.run();
								// Three preference files get the token ("loginToken"), the user id
								// ("loginId") and the typed phone ("iphone"). initView reads the
								// phone back on the next launch.
								SharedPreferences preferences = getSharedPreferences("loginToken",Activity.MODE_PRIVATE);
								SharedPreferences uIdByToken = 
										getSharedPreferences("loginId", Activity.MODE_PRIVATE);
								
								SharedPreferences sharedPreferences = getSharedPreferences("iphone",
										Context.MODE_PRIVATE);
								SharedPreferences.Editor userTokenSaved = preferences.edit();
								userTokenSaved.putString("token", MethodUtil.user.getToken());
								userTokenSaved.commit();
								
								SharedPreferences.Editor UIdByTokenSaved = uIdByToken.edit();
								UIdByTokenSaved.putInt("userId", MethodUtil.user.getId());
								UIdByTokenSaved.commit();
								
								SharedPreferences.Editor phoneSaved = sharedPreferences.edit();
								phoneSaved.putString("phone",
										account.getText().toString());
								phoneSaved.commit();
								// status 1 marks the session as signed in, alongside
								// MethodUtil.user.
								MethodUtil.status = 1;
								MobclickAgent.onProfileSignIn(MethodUtil.user.getId()+"");
				  				TCAgent.onEvent(mContext , "登录");
								mUserRun.run();
								// The push alias is the session token, so pushes are addressed by
								// token.
								MiPushClient.setAlias(mContext, MethodUtil.user.getToken(), null);
								// A shop login returns "js_login" 1 to the caller, and other
								// launches just finish.
								if(TextUtils.isEmpty(mShopLogin))
									((Activity)mContext).finish();
								else{
									Intent intent = new Intent();
									intent.putExtra("js_login", 1);
									setResult(Activity.RESULT_OK, intent);
									((Activity) mContext).finish();
								}
							}else{
								toast.show();
							}
						}
						
					}
				);
			
		}
	};
	
	private Runnable mThirdPartyLogin = new Runnable() {
		
		@Override
		public void run() {
			
			// Outcomes are passed on through the handler with a one-second delay. Message 1 means
			// success and message 2 means failure, and both dismiss the dialog opened by
			// creatDialog.
			OkHttpClientService.postJson("http://app.service.example/am-v30/api/ThirdPartyLogin",thirdJson,
					new ResultCallback<ResponseObject<UserEntity>>()
					{
						
						@Override
						public void onError( Request request, Exception e )
						{
							handler.sendEmptyMessageDelayed(2, 1000);
						}
						
						@Override
						public void onResponse( ResponseObject<UserEntity> response )
						{
							// Mirrors the password path, except that the phone is not saved. The
							// sign-in status is fetched only when MethodUtil.experience is set.
							if(response.getResponse().getResult() != null) {
								// This text is what the handler's message 1 shows when it calls
								// toast.show() after finishing.
								tv.setText("登录成功");
									MethodUtil.user = response.getResponse().getResult();
									if(MethodUtil.experience){
										mSignStatusRun.run();
									}
									mGetImUserRun.run();
									SharedPreferences preferences = getSharedPreferences("loginToken",Activity.MODE_PRIVATE);
									SharedPreferences uIdByToken = 
											getSharedPreferences("loginId", Activity.MODE_PRIVATE);
									
									SharedPreferences.Editor userTokenSaved = preferences.edit();
									userTokenSaved.putString("token", MethodUtil.user.getToken());
									userTokenSaved.commit();
									
									SharedPreferences.Editor UIdByTokenSaved = uIdByToken.edit();
									UIdByTokenSaved.putInt("userId", MethodUtil.user.getId());
									UIdByTokenSaved.commit();
									MethodUtil.status = 1;
									MobclickAgent.onProfileSignIn(MethodUtil.user.getId()+"");
									mUserRun.run();
									MiPushClient.setAlias(mContext, MethodUtil.user.getToken(), null);
									handler.sendEmptyMessageDelayed(1, 1000);
							} else {
								handler.sendEmptyMessageDelayed(2, 1000);
							}
						}
						
					}
				);
		}
	};
	
	private Runnable mUserRun = new Runnable() {
		
		@Override
		public void run() {
			
			// Refreshes the profile by token. Seven profile fields are copied into the existing
			// MethodUtil.user instead of replacing the object, so token, id and IM user stay as
			// they are.
			OkHttpClientService.getAsyn(
					"http://app.service.example/am-v30/api/GetAccountInfo/"+MethodUtil.user.getToken() ,
					new ResultCallback<ResponseObject<com.rendavan.entity.UserEntity>>()
					{

						@Override
						public void onError( Request request, Exception e )
						{
							
						}

						@Override
						public void onResponse( ResponseObject<UserEntity> response )
						{
							if(response.getResponse().getResult() != null){
								if(MethodUtil.user != null){
									// The fetched entity is also kept in the user field.
									user = response.getResponse().getResult();
									MethodUtil.user.setNickName(user.getNickName());
									MethodUtil.user.setGender(user.getGender());
									MethodUtil.user.setAvatar(user.getAvatar());
									MethodUtil.user.setBirthday(user.getBirthday());
									MethodUtil.user.setBloodType(user.getBloodType());
									MethodUtil.user.setSignature(user.getSignature());
									MethodUtil.user.setSpecialMark(user.getSpecialMark());
								}
							}				
						}
						
					}
				);
		}
	};
	
	private Runnable mSignStatusRun = new Runnable() {
		
		@Override
		public void run() {
			
			// Adds the sign-in status to the current user when the response has a result at every
			// level, and errors are ignored.
			OkHttpClientService.getAsyn(
					"http://app.service.example/am-v30/api/GetSigninStatus/"+MethodUtil.user.getToken() ,
					new ResultCallback<ResponseObject<SigninStatus>>()
					{

						@Override
						public void onError( Request request, Exception e )
						{
							
						}

						@Override
						public void onResponse( ResponseObject<SigninStatus> response )
						{
							if(response != null && response.getResponse() != null  
									&& response.getResponse().getResult() != null){
								MethodUtil.user.setSigninStatus(response.getResponse().getResult());
							}					
						}
						
					}
				);
		}
	};
	
	private Runnable mGetImUserRun = new Runnable() {
		
		@Override
		public void run() {
			// Fetches chat credentials by token, stores them on the user, logs the chat manager in
			// with them, and registers a listener for incoming messages.
			OkHttpClientService.getAsyn(
					"http://app.service.example/am-v30/api/GetIMUserByToken/"+MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject<JsonImUser>>()
					{

						@Override
						public void onError( Request request, Exception e )
						{
							
						}

						@Override
						public void onResponse( ResponseObject<JsonImUser> response )
						{
							// Any missing level of the response ends the call quietly, so the chat
							// stays logged out.
							if(response == null || response.getResponse() == null 
									|| response.getResponse().getResult() == null){
								return;
							}
							if(MethodUtil.user != null){
								MethodUtil.user.setImUser(response.getResponse().getResult().getIMUser());
								EMChatManager.getInstance().login(MethodUtil.user.getImUser().getUserName(), MethodUtil.user.getImUser().getPassword(), new EMCallBack() {

									@Override
									public void onSuccess() {
										// The callback is passed to runOnUiThread, so loading
										// groups and conversations and sending
										// "rendavan_im_status" happen on the main thread.
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												EMGroupManager.getInstance().loadAllGroups();
												EMChatManager.getInstance().loadAllConversations();
												Intent intent = new Intent("rendavan_im_status");
												// 发送广播处理相关操作
												mContext.sendBroadcast(intent);
											}
										});
									}

									@Override
									public void onProgress(int progress, String status) {
									}

									@Override
									public void onError(int code, String message) {
									}
								});
								EMChatManager.getInstance().registerEventListener(new EMEventListener() {
									
									@Override
									public void onEvent(EMNotifierEvent event) {
										switch (event.getEvent()) {
					                    // Every new message sends "rendavan_im_status". A
					                    // notification is posted only when
					                    // MethodUtil.isAppOnForeground reports the app as in the
					                    // background.
					                    case EventNewMessage:  //接收新消息
					                    	Intent intent = new Intent("rendavan_im_status");
					        				// 发送广播处理相关操作
					        				mContext.sendBroadcast(intent);
					        				// 如果应用在后台,此时发送通知栏消息
											if (!MethodUtil.isAppOnForeground(mContext)) {
												// 获取到message
												EMMessage message = (EMMessage) event.getData();
												// 将新的消息内容和发送者传给下个页面
												String messageStr = null;
	
												// Only text bodies give notification text, and for
												// other body types the content text stays null.
												if (message.getBody() instanceof TextMessageBody) {
													TextMessageBody txtBody = (TextMessageBody) message
															.getBody();
													messageStr = txtBody.getMessage();
												}
	
												String strNickName = "";
												String strAvatar = "";
												// The sender's nickname and avatar come from message
												// attributes. If reading one fails, the remaining
												// values stay empty strings.
												try {
													strNickName = message.getStringAttribute("fromChatNickname");
													strAvatar = message.getStringAttribute("fromChatAvatar");
												} catch (EaseMobException e) {
													e.printStackTrace();
												}
												NotificationManager notMr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);  
										        NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(mContext);
										        
										        String nickName = strNickName;
										        
										    	// Opens ChatActivity for the sender.
										    	// FLAG_ACTIVITY_NEW_TASK is set because the start
										    	// comes from a context that may not be an activity,
										    	// and CLEAR_TOP reuses an existing chat screen.
										    	Intent intent1 = new Intent(mContext, ChatActivity.class); 
										    	intent1.putExtra("chat_username", message.getFrom());
										    	intent1.putExtra("chat_nickname", nickName);
										    	intent1.putExtra("chat_avatar",strAvatar);
										    	intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										    	
										    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one
										    	// pending intent and replaces its extras with the
										    	// latest sender's.
										    	PendingIntent pendingNotify = PendingIntent.getActivity(mContext, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
										    	mBuilder.setContentTitle(nickName).setContentText(messageStr).setContentIntent(pendingNotify).
										    	setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT).setOngoing(false).
										    	setDefaults(Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.app_launcher);
										    	
										    	Notification notification = mBuilder.build();
										    	// Assigning the flags replaces any the builder set,
										    	// leaving only auto-cancel, so tapping the
										    	// notification removes it.
										    	notification.flags = Notification.FLAG_AUTO_CANCEL;
										    	
										    	// The fixed id 2 makes each new message replace the
										    	// previous notification instead of adding another.
										    	notMr.notify(2, notification);
											}
					                        break;
					                    case EventOfflineMessage:
					                        List<EMMessage> offlineMessages = (List<EMMessage>) event.getData();
					                        break;
					                    default:
					                        break;
					                 }
									}
								});
							}
						}
						
					}
				);
		}
	};
	
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			// Message 1 means the third-party login succeeded: the dialog is dismissed, the screen
			// finishes the same way as the password path, and the success text is shown. Message 2
			// dismisses the dialog and shows a failure toast.
			switch (msg.what) {
			case 1:
				dlg.dismiss();
				if(TextUtils.isEmpty(mShopLogin))
					((Activity)mContext).finish();
				else{
					Intent intent = new Intent();
					intent.putExtra("js_login", 1);
					setResult(Activity.RESULT_OK, intent);
					((Activity) mContext).finish();
				}
				toast.show();
				break;
			case 2:
				dlg.dismiss();
				tv.setText("登录失败");
				toast.show();
				break;
			default:
				break;
			}
		}	
		
	};

    /**
     * LocalBroadcastManager limits delivery to broadcasts sent inside this process.
     */
    private void registerBoradcastReceiver(){  
        IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("wx.third.login");  
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);  
    }
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {  
        @Override    
		public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            if(action.equals("wx.third.login")){  
                // The WeChat unionid becomes uniqueId, and headimgurl and nickname become avatar
                // and nickName, with type 1 marking WeChat.
                String unionid = intent.getExtras().getString("unionid");
                String headimgurl = intent.getExtras().getString("headimgurl");
                String nickname = intent.getExtras().getString("nickname");
				String appVersion = ",\"appVersion\":\"" + SettingActivity.getVersion(mContext) + "\"";
				String phoneModel = ",\"phoneModel\":\"" + Build.BRAND + " " + Build.MODEL + "\"";
				String systemVersion = ",\"systemVersion\":\" Android " + Build.VERSION.RELEASE + "\"";
				String marketVersion = ",\"marketVersion\":\"" + MethodUtil.getChannelName(mContext) + "\"";
                thirdJson = "{\"request\":{\"uniqueId\":\""+jsonEscape(unionid)+"\",\"type\":1,"
        						+ "\"nickName\":\""+jsonEscape(nickname)+"\",\"gender\":0,\"avatar\":\""+jsonEscape(headimgurl)+"\","
        								+ "\"bloodType\":\"保密\",\"signature\":\"\",\"deviceId\":\""+MethodUtil.getOnlyCode(mContext)+"\""+appVersion+phoneModel+systemVersion+marketVersion+"}}";
				creatDialog();
        		 mThirdPartyLogin.run();  
            }  
        }
    }; 
    
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
        // Unregistering matches the registration in onCreate. Nulling the field afterwards means a
        // repeated call skips the unregister.
        if(mBroadcastReceiver != null){  
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);  
        }  
        mBroadcastReceiver = null;  
    }
    
	private void creatDialog(){
		// Nothing is shown once the activity is finishing, because its window can no longer host a
		// dialog.
		if(!isFinishing()){
			dlg = new AlertDialog.Builder(this, R.style.hintdialog).create();
			// The dialog is shown before setContentView so the inflated loading layout replaces
			// the default dialog content. setCancelable(false) keeps it open until the handler
			// dismisses it.
			dlg.show();
			dlg.setCancelable(false);
			View view = LayoutInflater.from(this).inflate(R.layout.login_loading_dialog, null);
			dlg.setContentView(view);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
				}
				
			});
		}
    }
}
