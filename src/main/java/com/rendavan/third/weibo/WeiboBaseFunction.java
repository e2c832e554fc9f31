/*
 * Shares content to Weibo through one lazily created, process-wide instance that holds the share
 * SDK interface and the OAuth settings. The static WBShare entry gets the instance and passes the
 * activity to the private share routine. That routine builds a multi-message of text (content
 * followed by URL) and an optional image, tags it with a time-based transaction id and sends it.
 * The image is fetched with the image loader's synchronous call, so sharing waits for the download
 * to finish. The instance keeps the context from the first call; later contexts serve only as the
 * share target.
 */
package com.rendavan.third.weibo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.rendavan.third.ShareObject;
import com.rendavan.util.MethodUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.ByteArrayOutputStream;

/**
 * 微博分享功能
 * 
 */
public class WeiboBaseFunction {
	
	public static final String SEND_WEIBO_BROADCAST = "send_weibo_third_information";
	
	private static WeiboBaseFunction mWeiboBaseFunction;
	
	private Context mContext;
	private IWeiboShareAPI mWeiboShareAPI;//微博分享SDK接口实现类
	
	private SsoHandler mSsoHandler;
	private AuthInfo mAuthInfo;
	private static Oauth2AccessToken accessToken;
	
	/**
	 * Only reached from the locked block in getWeiboBaseFunction; on a new object both fields are
	 * null, so the share API is created and registered and the AuthInfo is built from
	 * WeiboConstants.
	 */
	private WeiboBaseFunction(Context context){
		mContext = context;
		if(mWeiboShareAPI == null){
        	mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, WeiboConstants.WB_APP_KEY);
        	mWeiboShareAPI.registerApp();
        }
		if(mAuthInfo == null){
			mAuthInfo = new AuthInfo(context, WeiboConstants.WB_APP_KEY, 
					WeiboConstants.WB_REDIRECT_URL, WeiboConstants.WB_SCOPE);
		}
	}
	
	/**
	 * Double-checked creation: the outer check avoids locking once the instance exists, and the
	 * inner check stops two threads that both passed it from each building one.
	 */
	public static WeiboBaseFunction getWeiboBaseFunction(Context context){
		if(mWeiboBaseFunction == null){
			synchronized (WeiboBaseFunction.class) {
				if(mWeiboBaseFunction == null){
					mWeiboBaseFunction = new WeiboBaseFunction(context);
				}
			}
		}
		return mWeiboBaseFunction;
	}
	
	  private void _WBShare(Activity context,ShareObject mShareObject){
		  WeiboMultiMessage weiboMessage = new WeiboMultiMessage();//初始化微博的分享消息
		  // Content and URL are joined with no separator; a null part is appended as the text
		  // "null".
		  weiboMessage.textObject = getTextObj(mShareObject.getContent()+mShareObject.getUrl());
		  weiboMessage.imageObject = getImageObj(mShareObject.getImageUrl());
		  
		  SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		  // The current time in milliseconds becomes the request's transaction id.
		  request.transaction = String.valueOf(System.currentTimeMillis());
		  request.multiMessage = weiboMessage;
		  
		  mWeiboShareAPI.sendRequest(context, request);
	  }
	  
	  //获得图片的消息对象
	  private ImageObject getImageObj(String imgUrl) {
		  // A null URL or a bitmap that fails to load leaves this ImageObject without an image,
		  // and it is still attached to the message.
		  ImageObject imageObject = new ImageObject();
		  if(null != imgUrl){
			  Bitmap bm1 =  ImageLoader.getInstance().loadImageSync(imgUrl);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				if (null != bm1) {
					// The loaded bitmap goes through MethodUtil.resizeImage1 with 800 by 800, and
					// the original is then recycled because only the resized copy is set on the
					// message.
					Bitmap resizeImage1 = MethodUtil.resizeImage1(bm1, 800, 800);
					bm1.recycle();
					imageObject.setImageObject(resizeImage1);
				}
		  }
	        return imageObject;
	   }
	  
	  //获得文本的消息对象 
	   private TextObject getTextObj(String shareText) {
	        TextObject textObject = new TextObject();
	        textObject.text = shareText;
	        return textObject;
	    }
	   
	   public static void WBShare(Context mContext,ShareObject mShareObject){
		   // The context is cast to Activity here, so callers must pass an Activity.
		   getWeiboBaseFunction(mContext)._WBShare((Activity)mContext,mShareObject);
	   }
	   
	   public IWeiboShareAPI getmWeiboShareAPI() {
		   return mWeiboShareAPI;
		}
	   
	   public SsoHandler getmSsoHandler() {
		   return mSsoHandler;
	   }
	
}
