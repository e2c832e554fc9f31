/*
 * Receives the result of a share handed to the Weibo client, shows a toast for it, and on success
 * posts an experience award to the server. onCreate builds a custom toast and the share API, then
 * passes the launching intent to the SDK, which calls onResponse; onNewIntent does the same for
 * later intents. onResponse fills the shared json and integralType fields before running
 * mIntegralSaveRun. That request's callback shows the points gained and may open UpgradeDialog.
 * onResponse always finishes the activity, whatever the result code.
 */
package com.rendavan.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.UpgradeDialog;
import com.rendavan.entity.SigninStatus;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.squareup.okhttp.Request;

/**
 * 微博分享activity
 */
public class WeiboActivity extends Activity implements IWeiboHandler.Response {

	/** 微博分享接口实例 */
	private IWeiboShareAPI mWeiboShareAPI = null;

    private Toast t;
    private TextView toastText;
    private Context context;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = this;
        // The toast's view is replaced with toast_text_layout so the award callback can put styled
        // text into toastText.
        t = MethodUtil.getToast(this);
        View v = LayoutInflater.from(this).inflate(R.layout.toast_text_layout, null);
        toastText = (TextView) v.findViewById(R.id.toast_text);
        t.setView(v);

		// 创建微博分享接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");

		// 注册第三方应用到微博客户端中
		mWeiboShareAPI.registerApp();

		// 接收微博客户端返回的数据，成功时回调 {@link IWeiboHandler.Response#onResponse}
		mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A result delivered to an already running instance goes through the same handler, so
		// onResponse and finish run for it too.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	/**
	 * 接收微博客户端返回的分享结果。
	 *
	 * @param baseResp 微博响应数据对象
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		if (baseResp != null) {
			// Codes other than 0, 1 and 2 show no toast but still reach finish.
			switch (baseResp.errCode) {
				case 0: // 成功
                    Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
                    integralType = 7;
                    integral = 3;
                    // With integral 3 this builds {"request":{"integral" : "3"}}, so the value is
                    // sent as a quoted string.
                    json = "{"+"\"request\":{"+"\"integral\" : \""+integral+"\""+"}"+"}";
                    // The award is posted only when MethodUtil.experience is set and a user object
                    // exists, since the URL needs that user's token.
                    if (MethodUtil.experience && MethodUtil.user != null)mIntegralSaveRun.run();
					break;
				case 1: // 取消
					Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
					break;
				case 2: // 失败
					Toast.makeText(this,
							"分享失败" + "Error Message: " + baseResp.errMsg,
							Toast.LENGTH_LONG).show();
					break;
			}
		}
		// Runs even when baseResp is null, so the activity closes after any response.
		finish();
	}

    private String json;
    private int integralType, integral;
    private Runnable mIntegralSaveRun = new Runnable() {
        public void run() {
            // The user's token and integralType form the path and json is the body, so onResponse
            // must set both fields before run() is called.
            OkHttpClientService.postJson("http://app.example/am-v30/api/IntegralSave/"+MethodUtil.user.getToken()+"/"+integralType, json, new ResultCallback<ResponseObject<SigninStatus>>() {
                @Override
                public void onResponse(ResponseObject<SigninStatus> response) {
                    // Any missing layer of the reply ends the callback without feedback; request
                    // errors are likewise ignored in onError.
                    if (response == null || response.getResponse()==null || response.getResponse().getResult() == null)return;
                    SigninStatus signinStatus = response.getResponse().getResult();
                    if (signinStatus.getAddIntegral()>0){
                        toastText.setText("EXP +"+signinStatus.getAddIntegral());

                        String str = toastText.getText().toString();
                        SpannableStringBuilder spanBuilder = SpannableStringBuilder.valueOf(str);
                        ForegroundColorSpan foregroundColorSpan=new ForegroundColorSpan(ContextCompat.getColor(context, R.color.orange));
                        // For "EXP +3" the span covers indices 0 to 3, so only "EXP" is colored
                        // orange.
                        spanBuilder.setSpan(foregroundColorSpan,0,3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        toastText.setText(spanBuilder);

                        t.show();

                        // The upgrade dialog opens only when a previous status exists, the total
                        // rose and the level code changed. For example, a total going from 100 to
                        // 103 together with a new level code opens it.
                        if (MethodUtil.user.getSigninStatus() != null && signinStatus.getTotalIntegral() > MethodUtil.user.getSigninStatus().getTotalIntegral()
                                && !signinStatus.getMemberLevel().getCode().equals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode())){
                            Intent iUp = new Intent(context, UpgradeDialog.class);
                            iUp.putExtra("lv", signinStatus.getMemberLevel().getName());
                            iUp.putExtra("code", signinStatus.getMemberLevel().getCode());
                            context.startActivity(iUp);
                        }
                        // The stored status is replaced only when points were added, so the next
                        // comparison starts from this reply.
                        MethodUtil.user.setSigninStatus(signinStatus);
                    }
                }
                @Override
                public void onError(Request request, Exception e) {

                }
            });
        }
    };
}
