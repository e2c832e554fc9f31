/*
 * Handles callbacks from the WeChat client for both shares and login authorization. Responses of
 * type 2 are treated as share results: a toast shows the outcome, and a successful share posts an
 * experience award the same way the Weibo handler does. Any other response is cast to
 * SendAuth.Resp. Its token is exchanged for an access token and openid, which are then used to
 * fetch the user's profile. The profile is broadcast locally as a bind or a login event, chosen by
 * the saved state. Every path ends by finishing the activity.
 */
package com.rendavan.home.activity.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.UpgradeDialog;
import com.rendavan.entity.SigninStatus;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    
	private IWXAPI api;
	private SendAuth.Req req;
	/**
	 * Copied from the auth response before the requests start, and read in getUID to choose
	 * between the bind and login broadcasts.
	 */
	private String state;

    private Context mContext;
	private Toast mToast;
	private TextView mTv;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");

        mContext = this;
        mToast = MethodUtil.getToast(this);
        // Assumes the view from MethodUtil.getToast already contains a toast_text view, because
        // both share results and EXP awards are written into it.
        mTv = (TextView) mToast.getView().findViewById(R.id.toast_text);
        try {
            api.handleIntent(getIntent(), this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent before it is handled.
        setIntent(intent);
        api.handleIntent(intent, this);
     }
	
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 接受返回结果
        if (resp.getType() == 2){
            String result ="";
            switch (resp.errCode) {
                case 0: // 成功
                    result = "分享成功";
                    integralType = 7;
                    int integral = 2;
                    // Transactions containing "wxchat" earn 2 points and all others earn 3. This
                    // local value, not the field, goes into json.
                    if (resp.transaction.indexOf("wxchat") < 0)integral = 3;
                    json = "{"+"\"request\":{"+"\"integral\" : \""+integral+"\""+"}"+"}";
                    if (MethodUtil.experience && MethodUtil.user != null)mIntegralSaveRun.run();
                    break;
                case -2: // 用户取消
                    result = "分享失败";
                    break;
                case -4: // 授权被拒绝
                    result = "errcode_deny";
                    break;
                default:
                    result = "errcode_unknown";
                    break;
            }
            // Every share outcome, including unknown codes, is shown in the custom toast before
            // the activity finishes.
            mTv.setText(result);
            mToast.show();
            finish();
            return;
        }
        // Non-share responses must be SendAuth.Resp for this cast. Its token is the authorization
        // code used in the exchange.
        SendAuth.Resp res2 = (SendAuth.Resp) resp;
        String code = res2.token;
        if (resp.errCode == 0) {

        }
        state = ((SendAuth.Resp) resp).state; // 通过SendAuth.Req中的state来区分事件
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
                "appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=" + code + "&grant_type=authorization_code";
        // The exchange is started whatever errCode is, so cancelled or denied logins also reach
        // getResult.
        getResult(url);
        switch (resp.errCode) {
		
		case 0:
			
		break;
		case -2:
			
		break;
		case -4:
			
		break;
		}
	}

    private String json;
    private int integralType, integral;
    private Runnable mIntegralSaveRun = new Runnable() {
        public void run() {
            // This is the same award request as the Weibo handler: the token and integralType
            // build the path, and json is the body.
            OkHttpClientService.postJson("http://app.example/am-v30/api/IntegralSave/"+MethodUtil.user.getToken()+"/"+integralType, json, new ResultCallback<ResponseObject<SigninStatus>>() {
                @Override
                public void onResponse(ResponseObject<SigninStatus> response) {
                    if (response == null || response.getResponse()==null || response.getResponse().getResult() == null)return;
                    SigninStatus signinStatus = response.getResponse().getResult();
                    // Only a positive addIntegral updates the toast and the stored status. For
                    // example, "EXP +2" gets its first three characters colored orange.
                    if (signinStatus.getAddIntegral()>0){
                        mTv.setText("EXP +"+signinStatus.getAddIntegral());

                        String str = mTv.getText().toString();
                        SpannableStringBuilder spanBuilder = SpannableStringBuilder.valueOf(str);
                        ForegroundColorSpan foregroundColorSpan=new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.orange));
                        spanBuilder.setSpan(foregroundColorSpan,0,3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        mTv.setText(spanBuilder);

                        mToast.show();

                        // Opens UpgradeDialog when a previous status exists, the total increased
                        // and the level code differs from the stored one.
                        if (MethodUtil.user.getSigninStatus() != null && signinStatus.getTotalIntegral() > MethodUtil.user.getSigninStatus().getTotalIntegral()
                                && !signinStatus.getMemberLevel().getCode().equals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode())){
                            Intent iUp = new Intent(mContext, UpgradeDialog.class);
                            iUp.putExtra("lv", signinStatus.getMemberLevel().getName());
                            iUp.putExtra("code", signinStatus.getMemberLevel().getCode());
                            mContext.startActivity(iUp);
                        }
                        MethodUtil.user.setSigninStatus(signinStatus);
                    }
                }
                @Override
                public void onError(Request request, Exception e) {

                }
            });
        }
    };

    /**
     * Fetches the token-exchange reply through OkHttpClientService.getAsyn. The Runnable is run
     * directly on the calling thread and only wraps that call.
     */
    private void getResult(final String path) {
    	new Runnable(){
    		public void run() {
    			OkHttpClientService.getAsyn(path, new ResultCallback<String>() {
                    @Override
                    public void onResponse(String response) {
						if (response == null){
							finish();
						}else{
							try {
								JSONObject obj = new JSONObject(response);
								// getString throws JSONException when openid or access_token is
								// missing, so an error reply skips getUID and the activity just
								// finishes.
								String openid = obj.getString("openid");
								String accesstoken = obj.getString("access_token");
								getUID(openid,accesstoken);
							} catch (JSONException e) {
								e.printStackTrace();
							}finally{
								// finish runs whether or not parsing succeeded.
								finish();
							}
						}
                    }
                    @Override
                    public void onError(Request request, Exception e) {
						finish();
                    }
                });
    		}
    	}.run();
    }
    
    /**
     * Second step of login: requests the profile for the given token and openid and turns it into
     * a local broadcast.
     */
    private void getUID(String openId,String accesstoken) {

    	final String path = "https://api.weixin.qq.com/sns/userinfo?access_token="+accesstoken+"&openid="+openId;
    	new Runnable(){
    		public void run() {
    			OkHttpClientService.getAsyn(path, new ResultCallback<String>() {
                    @Override
                    public void onResponse(String response) {
						if (response == null){
							finish();
						}else{
							try {
								JSONObject obj = new JSONObject(response);
								// All four fields must be present; a missing one throws before any
								// broadcast is sent.
								String unionId = obj.getString("unionid");
								String headimgurl = obj.getString("headimgurl");
								String sex = obj.getString("sex");
								String nickname = obj.getString("nickname");
                                Intent i;
                                // A bind event carries only unionid. Any other state, including
                                // null, sends a login event that also carries sex, headimgurl and
                                // nickname.
                                if ("rendavan_wx_bind".equals(state)){
                                    i = new Intent("wx.third.bind");
                                    i.putExtra("unionid", unionId);
                                }else{
                                    i = new Intent("wx.third.login");
                                    i.putExtra("unionid", unionId);
                                    i.putExtra("sex", sex);
                                    i.putExtra("headimgurl", headimgurl);
                                    i.putExtra("nickname", nickname);
                                }
                                // The package is set to this app's own, and the broadcast goes
                                // through LocalBroadcastManager, so only receivers registered in
                                // this process for wx.third.bind or wx.third.login get it.
                                i.setPackage(mContext.getPackageName());
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
								finish();
							} catch (JSONException e) {
								e.printStackTrace();
							}finally{
								finish();
							}
						}
                    }
                    @Override
                    public void onError(Request request, Exception e) {
						// A network failure in either step closes the activity without sending a
						// broadcast.
						finish();
                    }
                });
    		}
    	}.run();
    }
}
