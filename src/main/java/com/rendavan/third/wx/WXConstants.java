/*
 * Holds the WeChat app id, secret and merchant partner id; WXBaseFunction reads only the app id.
 */
package com.rendavan.third.wx;

/**
 * 微信各种配置文件
 * 
 */
public class WXConstants {

	/*app id，app secret*/
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	public static final String WX_SECRET = "YOUR_WX_SECRET";
	public static final String PARTNER_ID = "YOUR_WX_PARTNER_ID";//微信支付商户号
}
