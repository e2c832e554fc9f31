/*
 * Holds the Weibo app key, the OAuth redirect page and the comma-separated permission scope that
 * WeiboBaseFunction passes into AuthInfo.
 */
package com.rendavan.third.weibo;

/**
 * 微博各种配置文件
 * 
 */
public class WeiboConstants {
	
	public static final String WB_APP_KEY = "YOUR_WEIBO_APP_KEY";
	
	 //应用的回调页
	public static final String WB_REDIRECT_URL = "http://www.weibo.com";
	 
     /**Scope 是 OAuth2.0 授权机制中 authorize 接口的一个参数。
     * 
     */                   
    public static final String WB_SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
    
}
