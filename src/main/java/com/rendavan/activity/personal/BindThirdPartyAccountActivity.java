/*
 * Shows which of three third-party sign-in accounts are linked to the logged-in user and lets the
 * user link or unlink each one; the type codes are 1 WeChat, 2 QQ and 3 Weibo. onStart fetches the
 * binding state into thirdApp, and updateView paints the three labels from it. Tapping a label
 * either opens an unlink confirmation or starts that provider's authorization. Each authorization
 * ends by storing the account id in uniqueId and running judgeThirdRun, which asks the server
 * whether binding is allowed and then runs bindThirdRun; the confirmation dialog runs bindThirdRun
 * directly. type, status and uniqueId are shared fields, so all three must be set before
 * bindThirdRun reads them to build its request and to choose which label and flag to change.
 */
package com.rendavan.activity.personal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.login.LogoutAPI;
import com.rendavan.entity.ThirdApp;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.util.UsersAPI;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.squareup.okhttp.Request;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方账号绑定
 */


public class BindThirdPartyAccountActivity extends Activity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate, so the anonymous callbacks and SDK wrappers below can use
     * it as their Context.
     */
    private Context mContext;
    /**
     * Same key for the page start and page end calls in both analytics SDKs, so each pair matches.
     */
    private String mPageName = "BindThirdPartyAccountActivity";
    /**
     * 绑定qq，微信、微博 文本显示
     */
    private TextView bindQQView, bindWXView, bindWBView;
    /**
     * 第三方类型（1.wx 2.qq 3.wb）
     */
    private int type;
    /**
     * 如果是qq-->openID，如果是微信-->unionid，如果是微博-->uid
     */
    private String uniqueId;
    /**
     * 是绑定还是解除绑定 1	绑定 2	解除绑定
     */
    private int status = 1;
    /**
     * 显示是否解绑成功Toast
     */
    private Toast toast;
    /**
     * toast显示内容
     */
    private TextView tv;
    /**
     * 判断是否绑定 的返回值
     */
    private ThirdApp thirdApp;
    /**
     * 背景灰度
     */
    private View maskLayout;
    /**
     * 解绑dialog
     */
    private AlertDialog dlg;
    private String json;

    /**
     * 微博授权ssoHandler
     */
    private SsoHandler mSsoHandler;

    /**
     * 微博授权信息
     */
    private AuthInfo mAuthInfo;
    /**
     * bindWB forwards only cancel and error events here; it handles a successful authorization
     * itself.
     */
    private AuthListener mLoginListener = new AuthListener();
    /**
     * 微博授权token
     */
    private Oauth2AccessToken accessToken;

    /**
     * qq授权服务类
     */
    public QQAuth mQQAuth;
    /**
     * Shows the QQ login screen in bindQQ, while mQQAuth is only used to check for an existing
     * session and to log out.
     */
    private Tencent mTencent;
    /**
     * 微信注册
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_party_account_layout);
        mContext = this;
        ((TextView) findViewById(R.id.rendavan_header_name)).setText("社交绑定");
        findViewById(R.id.back).setOnClickListener(this);
        // The custom toast's view holds the toast_text view; later code sets tv's text and then
        // calls toast.show() instead of building a new toast.
        toast = MethodUtil.getToast(this);
        tv = (TextView) toast.getView().findViewById(R.id.toast_text);

        //微博授权
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.weibo.com",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

        //qq授权
        mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // Both QQ objects are created with the same app id: one checks sessions and logs out, the
        // other runs login.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

        //微信注册
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // The app must be registered before bindWX can send its authorization request through
        // wxApi.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // Registered in onCreate and unregistered in onDestroy, so the WeChat result broadcast is
        // still received while this screen is paused behind the WeChat app.
        registerBoradcastReceiver();
        initView();
    }

    /**
     * All three labels share onClick, which tells them apart by view id; maskLayout is shown and
     * hidden around the unlink dialog by creatDialog.
     */
    private void initView() {
        bindQQView = (TextView) findViewById(R.id.bind_qq_view);
        bindQQView.setOnClickListener(this);
        maskLayout = findViewById(R.id.mask_layout);

        bindWXView = (TextView) findViewById(R.id.bind_wx_view);
        bindWXView.setOnClickListener(this);

        bindWBView = (TextView) findViewById(R.id.bind_wb_view);
        bindWBView.setOnClickListener(this);
    }

    /**
     * Starts page timing in both analytics SDKs; onPause ends it with the same page name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);

        //talkingData统计
        TCAgent.onPageStart(this, mPageName);
    }

    /**
     * Closes the page timing opened in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);

        //talkingData统计
        TCAgent.onPageEnd(this, mPageName);
    }

    /**
     * Single handler for the back button, the three provider labels and the two buttons inside the
     * unlink dialog.
     */
    @Override
    public void onClick(View v) {
        // A frozen account may still leave the screen, but every other tap only shows the freeze
        // toast.
        if (v.getId() != R.id.back && MethodUtil.user != null && MethodUtil.isFreeze()) {
            MethodUtil.showFreezeToast(tv, toast, BindThirdPartyAccountActivity.this);
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            // Confirms the unlink. The label tap that opened the dialog has already set type and
            // status 2. The dialog closes at once, and the server result updates the label later.
            case R.id.delete_yes_view:
                bindThirdRun.run();
                dlg.dismiss();
                break;
            case R.id.delete_cancel:
                dlg.dismiss();
                break;
            case R.id.bind_qq_view:// QQ绑定
                // Does nothing until isBindThirdRun has filled thirdApp, and only for user type 0.
                // That is the type for which updateView shows each provider's own flag. Accounts
                // registered through a provider cannot change links here.
                if (thirdApp != null && thirdApp.getUserType() == 0) {
                    type = 2;
                    // An already linked account opens the unlink dialog instead. Any live QQ
                    // session is also logged out. The return keeps bindQQ from running.
                    if (thirdApp.getQq() == 1) {// 已绑定则解除绑定
                        status = 2;
                        creatDialog();
                        //注销QQ帐号
                        if (mQQAuth.isSessionValid()) {
                            mQQAuth.logout(BindThirdPartyAccountActivity.this);
                        }
                        return;
                    }
                    // Reset to bind, because an earlier unlink tap that was cancelled may have
                    // left status at 2.
                    status = 1;
                    //绑定QQ方法
                    bindQQ();
                }
                break;
            case R.id.bind_wx_view:
                //微信绑定
                if (thirdApp != null && thirdApp.getUserType() == 0) {
                    type = 1;
                    if (thirdApp.getWx() == 1) {
                        status = 2;
                        creatDialog();
                        return;
                    }
                    status = 1;
                    bindWX();
                }
                break;
            case R.id.bind_wb_view:
                //微博绑定
                if (thirdApp != null && thirdApp.getUserType() == 0) {
                    type = 3;
                    if (thirdApp.getWb() == 1) {
                        status = 2;
                        creatDialog();
                        return;
                    }
                    status = 1;
                    bindWB();
                }
                break;
        }
    }

    /**
     * 微博绑定
     */

    private void bindWB() {
        // Created once and kept, because onActivityResult must hand the SSO result to this same
        // handler.
        if (mSsoHandler == null && mAuthInfo != null) {
            mSsoHandler = new SsoHandler((Activity) mContext, mAuthInfo);
        }
        if (mSsoHandler != null)// 使用SSO授权方式
        {
            mSsoHandler.authorize(new WeiboAuthListener() {

                @Override
                public void onCancel() {
                    if (mLoginListener != null) {
                        mLoginListener.onCancel();
                    }
                }

                @Override
                public void onComplete(Bundle values) {
                    // 从 Bundle 中解析 Token
                    Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                    if (mAccessToken != null && mAccessToken.isSessionValid()) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy" + "/" + "MM" + "/" + "dd" + " " + "HH:mm:ss");
                        String expiresTime = dateFormat.format(new Date(mAccessToken.getExpiresTime()));
                    }
                    // The token, expiry and uid are read straight from the returned Bundle.
                    // uniqueId must hold the uid before judgeThirdRun, because that request embeds
                    // it in its path.
                    String token = values.getString("access_token");
                    String expires_in = values.getString("expires_in");
                    final String idstr = values.getString("uid");
                    uniqueId = idstr;
                    //判断微博账号能否绑定
                    judgeThirdRun.run();
                    accessToken = new Oauth2AccessToken(token, expires_in);
                    new LogoutAPI(mContext, "YOUR_WEIBO_APP_KEY", accessToken);
                    // Fetches the Weibo profile off the main thread. SinaRequestListener then logs
                    // the Weibo session out.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            UsersAPI userAPI = new UsersAPI(mContext, "YOUR_WEIBO_APP_KEY", accessToken);
                            userAPI.show(idstr, new SinaRequestListener());
                        }
                    }).start();
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    if (mLoginListener != null) {
                        mLoginListener.onWeiboException(e);
                    }
                }
            });
        }
    }

    /**
     * 微信绑定
     */
    private void bindWX() {
        // The reply does not come back to this method. It is expected as the wx.third.bind local
        // broadcast, which mBroadcastReceiver turns into a unionid and a judgeThirdRun call.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "rendavan_wx_bind";
        wxApi.sendReq(req);
    }


    /**
     * qq绑定
     */
    private void bindQQ() {
        // Without a valid session, starts the QQ login and takes the openid from its result. If
        // openid is missing, the exception is printed, uniqueId keeps its previous value and
        // judgeThirdRun still runs. With a valid session, the session is only logged out and no
        // binding happens, so the user must tap again.
        if (!mQQAuth.isSessionValid()) {
            IUiListener listener = new BaseUiListener() {
                @Override
                protected void doComplete(JSONObject values) {
                    try {
                        uniqueId = values.getString("openid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    judgeThirdRun.run();
                    // The QQ session is dropped right after the id is taken. The next tap then
                    // finds no session and logs in again.
                    mQQAuth.logout(mContext);
                }
            };
            mTencent.login(this, "all", listener);
        } else {
            mQQAuth.logout(this);
        }
    }

    /**
     * Casts the login response to a JSONObject and hands it to doComplete. Errors and cancels do
     * nothing, so a failed QQ login leaves labels and fields unchanged.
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

    /**
     * 判断第三方账号能否绑定，可以则执行绑定
     */
    private Runnable judgeThirdRun = new Runnable() {
        @Override
        public void run() {
            // The path is uniqueId/type/token. For a Weibo uid 123 it ends in
            // JudgeThirdPartyBinding_v2/123/3/<token>. Only a success response goes on to
            // bindThirdRun; failures and errors give no feedback.
            OkHttpClientService.getAsyn("http://app.example/am-v30/api/JudgeThirdPartyBinding_v2/" + uniqueId + "/" + type + "/" + MethodUtil.user.getToken(), new ResultCallback<ResponseObject>() {
                @Override
                public void onError(Request request, Exception e) {

                }

                @Override
                public void onResponse(ResponseObject response) {
                    if (response != null && response.getResponse().isSuccess()) {
                        bindThirdRun.run();
                    }
                }
            });
        }
    };

    /**
     * Runs on every return to the foreground, so coming back from a provider's app or another
     * screen reloads the binding state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isBindThirdRun.run();
    }

    /**
     * 判断是否绑定第三方
     */
    private Runnable isBindThirdRun = new Runnable() {
        @Override
        public void run() {
            // A response without a result leaves thirdApp as it was; until the first result
            // arrives, onClick ignores the provider labels.
            OkHttpClientService.getAsyn("http://app.example/am-v30/api/ShowThirdPartyBinding/" + MethodUtil.user.getToken(), new ResultCallback<ResponseObject<ThirdApp>>() {
                @Override
                public void onError(Request request, Exception e) {

                }

                @Override
                public void onResponse(ResponseObject<ThirdApp> response) {
                    if (response != null && response.getResponse().getResult() != null) {
                        thirdApp = response.getResponse().getResult();
                        updateView();
                    }
                }
            });
        }
    };

    /**
     * 更改展示数据
     */
    private void updateView() {
        // User types 1, 2 and 3 mean the account was registered through WeChat, QQ or Weibo. That
        // provider shows as linked and the other two as unable to link, all in gray. Type 0 falls
        // to the last branch, where each flag of 1 shows linked in gray and anything else shows
        // unlinked in red.
        if (thirdApp != null) {
            //判断是否是第三方注册用户
            if (thirdApp.getUserType() == 2) {
                bindQQView.setText("已绑定");
                bindQQView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                bindWXView.setText("不能绑定");
                bindWXView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                bindWBView.setText("不能绑定");
                bindWBView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
            } else if (thirdApp.getUserType() == 1) {
                bindQQView.setText("不能绑定");
                bindQQView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                bindWXView.setText("已绑定");
                bindWXView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                bindWBView.setText("不能绑定");
                bindWBView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
            } else if (thirdApp.getUserType() == 3) {
                bindQQView.setText("不能绑定");
                bindQQView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                bindWXView.setText("不能绑定");
                bindWXView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                bindWBView.setText("已绑定");
                bindWBView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
            } else {
                if (thirdApp.getQq() == 1) {
                    bindQQView.setText("已绑定");
                    bindQQView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                } else {
                    bindQQView.setText("未绑定");
                    bindQQView.setTextColor(ContextCompat.getColor(mContext, R.color.red_bind_text));
                }

                if (thirdApp.getWx() == 1) {
                    bindWXView.setText("已绑定");
                    bindWXView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                } else {
                    bindWXView.setText("未绑定");
                    bindWXView.setTextColor(ContextCompat.getColor(mContext, R.color.red_bind_text));
                }

                if (thirdApp.getWb() == 1) {
                    bindWBView.setText("已绑定");
                    bindWBView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                } else {
                    bindWBView.setText("未绑定");
                    bindWBView.setTextColor(ContextCompat.getColor(mContext, R.color.red_bind_text));
                }
            }
        }
    }

    /**
     * 绑定和解绑账号
     */
    private Runnable bindThirdRun = new Runnable() {
        @Override
        public void run() {
            // The path adds status after type. Binding Weibo uid 123 ends in
            // ThirdPartyBinding/123/3/1/<token>. On success, status picks the message and the
            // label text. The matching flag in thirdApp is also updated, so the next tap on that
            // label toggles correctly without a refetch.
            OkHttpClientService.getAsyn("http://app.example/am-v30/api/ThirdPartyBinding/" + uniqueId + "/" + type + "/" + status + "/" + MethodUtil.user.getToken(), new ResultCallback<ResponseObject>() {
                @Override
                public void onError(Request request, Exception e) {

                }

                @Override
                public void onResponse(ResponseObject response) {
                    if (response != null && response.getResponse().isSuccess()) {
                        if (status == 1) {
                            tv.setText("绑定成功");
                            if (type == 2) {
                                bindQQView.setText("已绑定");
                                bindQQView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                                thirdApp.setQq(1);
                            } else if (type == 1) {
                                bindWXView.setText("已绑定");
                                bindWXView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                                thirdApp.setWx(1);
                            } else if (type == 3) {
                                bindWBView.setText("已绑定");
                                bindWBView.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray));
                                thirdApp.setWb(1);
                            }
                        } else {
                            tv.setText("解绑成功");
                            if (type == 2) {
                                bindQQView.setText("未绑定");
                                bindQQView.setTextColor(ContextCompat.getColor(mContext, R.color.red_bind_text));
                                thirdApp.setQq(0);
                            } else if (type == 1) {
                                bindWXView.setText("未绑定");
                                bindWXView.setTextColor(ContextCompat.getColor(mContext, R.color.red_bind_text));
                                thirdApp.setWx(0);
                            } else if (type == 3) {
                                bindWBView.setText("未绑定");
                                bindWBView.setTextColor(ContextCompat.getColor(mContext, R.color.red_bind_text));
                                thirdApp.setWb(0);
                            }
                        }
                        // One toast serves both outcomes; tv was set to the bind or unbind message
                        // just above.
                        toast.show();
                    }
                }
            });
        }
    };

    /**
     * 解除绑定确认对话框
     */
    private void creatDialog() {
        // A new dialog is built on each unlink tap and kept in dlg so onClick can dismiss it.
        // setContentView comes after show() because an AlertDialog installs its own layout when
        // first shown. Cancelable is off, so only the two buttons close it.
        dlg = new AlertDialog.Builder(this, R.style.loadingdialog).create();
        dlg.show();
        dlg.setCancelable(false);
        View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);

        TextView dialogText = (TextView) view.findViewById(R.id.dialog_hint_text);
        // Chooses the prompt from type; any value other than 2 or 1 falls to the Weibo text.
        if (type == 2) {
            dialogText.setText("确定解除QQ绑定吗？");
        } else if (type == 1) {
            dialogText.setText("确定解除微信绑定吗？");
        } else {
            dialogText.setText("确定解除微博绑定吗？");
        }

        TextView yes = (TextView) view.findViewById(R.id.delete_yes);
        // The listener sits on the delete_yes_view container, not the delete_yes text, because
        // onClick switches on the container's id. Cancel, by contrast, listens on its text view.
        view.findViewById(R.id.delete_yes_view).setOnClickListener(this);
        yes.setText("解除绑定");

        TextView cancel = (TextView) view.findViewById(R.id.delete_cancel);
        cancel.setOnClickListener(this);
        cancel.setText("取消");

        dlg.setContentView(view);
        // Hides the gray mask whenever the dialog closes, whichever button closed it; the mask is
        // shown at the end of this method.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                maskLayout.setVisibility(View.GONE);
            }
        });
        maskLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 微信返回广播接收者
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only WeChat results arrive here; type is already 1 from the WeChat tap, so only
            // uniqueId has to be filled before judgeThirdRun.
            if (intent.getAction().equals("wx.third.bind")) {
                uniqueId = intent.getExtras().getString("unionid");
                judgeThirdRun.run();
            }
        }
    };

    /**
     * 注册微信广播接收者
     */
    private void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("wx.third.bind");
        // Uses the local broadcast manager, so only broadcasts sent inside this app reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * 微博获取当前授权用户
     */

    private class SinaRequestListener implements RequestListener {
        /**
         * Parses the Weibo profile response, reads id, name and avatar, then logs the Weibo
         * session out with accessToken. If parsing fails, jsonObject stays null and the first
         * getString throws. The second catch then prints it, and logout is skipped.
         */
        @Override
        public void onComplete(String response) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                Message message = Message.obtain();
                String id = jsonObject.getString("idstr");
                String nickname = jsonObject.getString("name");
                String imgUrl = jsonObject.getString("avatar_hd");
                //注销微博帐号
                LogoutAPI logoutAPI = new LogoutAPI(mContext, "YOUR_WEIBO_APP_KEY", accessToken);
                logoutAPI.logout(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {

        }
    }

    /**
     * 该类为微博登陆监听是返回的状态
     */

    private class AuthListener implements WeiboAuthListener {
        /**
         * Shows short toasts for the cancel and error events that bindWB forwards.
         */
        @Override
        public void onCancel() {
            Toast.makeText(mContext, "onCancel", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken != null && accessToken.isSessionValid()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy" + "/" + "MM" + "/" + "dd" + " " + "HH:mm:ss");
                String expiresTime = dateFormat.format(new Date(accessToken.getExpiresTime()));
            }
            Toast.makeText(mContext, "onC", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only RESULT_OK results reach the SSO handler, so a cancelled or failed SSO activity never
     * calls bindWB's listener through this path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null && resultCode == RESULT_OK) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stops running judgeThirdRun
        // once the activity is gone.
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = null;
    }
}
