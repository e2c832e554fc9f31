/*
 * Methods exposed to a shop page's JavaScript that run native actions. They start login for a
 * result, hand out the current user's token, open another shop page or the home screen, start a
 * payment and close the current screen. The Context given at construction is used for every
 * Intent. enterLogin and back cast it to Activity, so it must be one when no Fragment is given.
 */
package com.rendavan.activity.shop.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.rendavan.activity.login.LoginActivity;
import com.rendavan.activity.shop.ShopWebActivity;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.third.alipay.AliPayUtil;
import com.rendavan.util.MethodUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 电商Js交互方法
 */
public class ShopJsMethod {
	private Context mContext;
	private Fragment mFragment;

	public ShopJsMethod(Context context, Fragment fragment) {
		this.mContext = context;
		this.mFragment = fragment;
	}
	public ShopJsMethod(Context context) {
		this.mContext = context;
	}
	
	
	/**
	 * Request code that ShoppingActivity.onActivityResult matches to know a login result has
	 * arrived.
	 */
	public static final int LOGIN_ACTIVTIY = 5;
	
	/**
	 * 登陆返回结果
	 */
	@JavascriptInterface
	public void enterLogin() {
		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra("shop_login", "true");
		// Starting through the Fragment makes the result arrive in that Fragment's
		// onActivityResult.
		if(mFragment != null){
			mFragment.startActivityForResult(intent, LOGIN_ACTIVTIY);
		}else{
			((Activity)mContext).startActivityForResult(intent, LOGIN_ACTIVTIY);
		}
	}
	
	/**
	 * 获取Token
	 */
	@JavascriptInterface
	public String getToken(){
		// Returns null, not an empty string, to the page when no user is logged in.
		if(MethodUtil.user == null){
			return null;
		}else{
			return MethodUtil.user.getToken();
		}
	}
	
	/**
	 * 跳转页面
	 * @param url
	 */
	@JavascriptInterface
	public void enterPage(String url){
		Intent intent = new Intent(mContext, ShopWebActivity.class);
		intent.putExtra("url", url);
		// Each call opens a new ShopWebActivity carrying the given url as its extra.
		mContext.startActivity(intent);
	}
	@JavascriptInterface
	public void linkToIndex(){
		Intent intent = new Intent(mContext, RendaVanHomeActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * 跳转支付页面
	 */
	@JavascriptInterface
	public void orderBuy(String type,String result){
		Toast.makeText(mContext, "type = " + type+result, Toast.LENGTH_LONG).show();
		AliPayUtil payUtil = new AliPayUtil(mContext);
		String str = "_input_charset%3Dutf-8%26sign%3DYOUR_SIGN%26_input_charset%3Dutf-8%26subject%3D%E8%89%BE%E6%BC%AB%E7%94%B5%E5%95%86%26total_fee%3D1%26sign_type%3DMD5%26service%3Dcreate_direct_pay_by_user%26notify_url%3Dhttp%3A%2F%2Flocalhost%3A7777%2Faimon-mobile-eshop%2Fpayment%2Falipay%2Fnotify_url%26partner%3DYOUR_PARTNER_ID%26seller_email%3Dseller%40mail.example%26out_trade_no%3D082453a356d54d02b850e78aa7369cf4%26payment_type%3D1";
		try {
			// The string already contains percent escapes, so this encodes them a second time
			// before it is passed to pay.
			str = URLEncoder.encode(str,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		payUtil.pay(str);
	}
	
	/**
	 * 回退
	 */
	@JavascriptInterface
	public void back(){
		((Activity)mContext).finish();
	}
	
	
}
