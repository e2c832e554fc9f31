/*
 * Process-wide singleton wrapping the Tencent QQ SDK for sharing to QQ or Qzone and for QQ login.
 * A completed share posts an integral award when experience mode is on and a user is logged in. It
 * then shows an "EXP +n" toast and opens UpgradeDialog if the member level code changed. A
 * completed login stores the openid and requests the user's profile, then broadcasts nickname and
 * openid under SEND_QQ_BROADCAST. mIntegral, mIntegralType and mJson are shared fields set just
 * before mIntegralSaveRun reads them, so overlapping shares overwrite each other's values.
 */
package com.rendavan.third.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.UpgradeDialog;
import com.rendavan.entity.SigninStatus;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.third.ShareObject;
import com.rendavan.util.MethodUtil;
import com.squareup.okhttp.Request;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQBaseFunction {

    /**
     * Created lazily by getQQBaseFunction; only the first caller's context is used, and only its
     * application context is kept.
     */
    private static QQBaseFunction mQQBaseFunction;

    private Context mContext;

    private Tencent mTencent;

    private QQAuth mQQAuth;

    private UserInfo mInfo;

    /**
     * Toast from MethodUtil.getToast whose R.id.toast_text view is rewritten for each EXP message.
     */
    private Toast mToast;

    private TextView mToastTextView;

    /**
     * Points sent with the save request: set to 2 for a QQ share and 3 for Qzone by _QQShare, then
     * read when the share listener completes.
     */
    private int mIntegral;
    public static final String SEND_QQ_BROADCAST = "send_qq_third_information";

    private final int SHARE_QQ = 3;

    /**
     * Only SHARE_ZONE is compared; any other type shares to QQ and earns 2 points.
     */
    private final int SHARE_ZONE = 4;

    /**
     * Set from the login result and read when the profile request completes, to go into the
     * broadcast.
     */
    private String openid = null;

    /**
     * Request body and trailing path segment for the IntegralSave call, both filled in by
     * BaseUiListener.onComplete.
     */
    private String mJson;

    private int mIntegralType;

    public static QQBaseFunction getQQBaseFunction(Context context)
    {
        if (mQQBaseFunction == null)
        {
            synchronized (QQBaseFunction.class)
            {
                if (mQQBaseFunction == null)
                {
                    mQQBaseFunction = new QQBaseFunction(context);
                }
            }
        }
        return mQQBaseFunction;
    }

    private QQBaseFunction(Context context)
    {
        // Only the application context is held, so the singleton never keeps an Activity alive.
        mContext = context.getApplicationContext();
        mToast = MethodUtil.getToast(mContext);
        mToastTextView = (TextView)mToast.getView().findViewById(R.id.toast_text);
        if (mTencent == null)
        {
            mTencent = Tencent.createInstance(QQConstants.QQ_APP_ID, mContext);
        }

        if (mQQAuth == null)
        {
            mQQAuth = QQAuth.createInstance(QQConstants.QQ_APP_ID, mContext);
        }
    }

    /**
     * Used as-is for shares. On completion it posts integral type 7 with the current mIntegral; a
     * Qzone share, for example, builds {"request":{"integral" : "3"}}. The SDK result is cast to
     * JSONObject before doComplete runs.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            doComplete((JSONObject) o);
            mIntegralType = 7;
            mJson = "{\"request\":{\"integral\" : \"" + mIntegral + "\"}}";
            // Points are saved only in experience mode with a logged-in user, since the request
            // path needs the user's token.
            if (MethodUtil.experience && MethodUtil.user != null) {
                mIntegralSaveRun.run();
            }
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Builds the share bundle and sends it through Tencent.shareToQQ; context must be an Activity
     * because it is cast to one.
     */
    private void _QQShare(Context context, ShareObject shareObject, int type)
    {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareObject.getTitle());// 标题
        params.putString("summary", shareObject.getContent());// 摘要
        params.putString("targetUrl", shareObject.getUrl());// 内容地址
        String imageUrl = shareObject.getImageUrl();

        // A share object with no image falls back to a fixed logo image.
        if (TextUtils.isEmpty(imageUrl))
            imageUrl = "http://img.sample-service.example/images/logo/share_square.png";

        params.putString("imageUrl", imageUrl);// 图片地址

        params.putString("appName", shareObject.getAppName());// 应用名称
        mIntegral = 2;
        // cflag 1 directs the share to Qzone and raises the award from 2 to 3 points.
        if (type == SHARE_ZONE){
            mIntegral = 3;
            params.putInt("cflag", 1);
        }
                mTencent.shareToQQ((Activity)context, params, new BaseUiListener());
    }

    /**
     * Toggles the login state: with no valid session it starts a login, otherwise it logs out and
     * calls updateUserInfo. The login listener overrides onComplete, so a login never posts
     * integral.
     */
    private void _QQlogin(Context context) {
        if (!mQQAuth.isSessionValid()) {
            IUiListener listener = new BaseUiListener() {
                @Override
                public void onComplete(Object o) {
                    doComplete((JSONObject) o);
                }

                @Override
                protected void doComplete(JSONObject values) {
                    // The profile request is started before openid is assigned; the broadcast
                    // reads openid only when that request completes.
                    updateUserInfo();
                    if (mQQAuth != null) {
                    }
                    try {
                        openid = values.getString("openid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            };
            mTencent.login((Activity) context, "all", listener);
        } else {
            mQQAuth.logout(mContext);
            updateUserInfo();
        }
    }
    /**
     * Requests the QQ profile only while the session is valid, and on success broadcasts the
     * nickname and stored openid.
     */
    private void updateUserInfo() {
        if (mQQAuth != null && mQQAuth.isSessionValid()) {
            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError e) {

                }

                @Override
                public void onComplete(final Object response) {
                    JSONObject json = (JSONObject)response;
                    String name = null;
                    try {
                        // If nickname is missing, name stays null and the broadcast is still sent.
                        name = ((JSONObject)response).getString("nickname");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(SEND_QQ_BROADCAST);
                    intent.putExtra("name", name);
                    intent.putExtra("openid", openid);
                    mContext.sendBroadcast(intent);
                }

                @Override
                public void onCancel() {

                }
            };
            mInfo = new UserInfo(mContext, mQQAuth.getQQToken());
            mInfo.getUserInfo(listener);

        }
    }


    /**
     * Entry point for sharing; the context must be an Activity for the SDK call.
     */
    public static void QQShare(Context context, ShareObject shareObject, int type) {
        getQQBaseFunction(context)._QQShare(context, shareObject, type);
    }

    public static void QQLogin(Context context) {
        getQQBaseFunction(context)._QQlogin(context);
    }

    /**
     * Posts mJson to IntegralSave with the user's token and mIntegralType; errors are ignored.
     * Only a result with addIntegral greater than 0 shows the toast, checks for an upgrade, and
     * replaces the stored SigninStatus.
     */
    private Runnable mIntegralSaveRun = new Runnable() {
        @Override
        public void run() {
            OkHttpClientService.postJson("http://app.sample-service.example/am-v30/api/IntegralSave/"
                    + MethodUtil.user.getToken() + "/" + mIntegralType, mJson, new ResultCallback<ResponseObject<SigninStatus>>() {
                @Override
                public void onError(Request request, Exception e) {

                }

                @Override
                public void onResponse(ResponseObject<SigninStatus> response) {
                    if (response != null && response.getResponse() != null && response.getResponse().getResult() != null) {
                        SigninStatus signinStatus = response.getResponse().getResult();
                        if (signinStatus.getAddIntegral() > 0) {
                            mToastTextView.setText("EXP +" + signinStatus.getAddIntegral());
                            /** 设置字体的颜色*/
                            String str = mToastTextView.getText().toString();
                            SpannableStringBuilder style = SpannableStringBuilder.valueOf(str);
                            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.orange));
                            // Colors the first three characters, "EXP", of text such as "EXP +2".
                            style.setSpan(span, 0, 3,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            mToastTextView.setText(style);
                            mToast.show();
                            // An upgrade needs a stored previous status, a higher total, and a
                            // different level code. With no previous status no dialog opens, but
                            // the new status is still saved for the next comparison.
                            if (MethodUtil.user.getSigninStatus() != null && signinStatus.getTotalIntegral() > MethodUtil.user.getSigninStatus().getTotalIntegral()) {
                                if (!signinStatus.getMemberLevel().getCode().equals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode())) {
                                    Intent intent = new Intent(mContext, UpgradeDialog.class);
                                    intent.putExtra("lv", signinStatus.getMemberLevel().getName());
                                    intent.putExtra("code", signinStatus.getMemberLevel().getCode());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                }
                            }
                            MethodUtil.user.setSigninStatus(signinStatus);
                        }
                    }
                }
            });
        }
    };
}
