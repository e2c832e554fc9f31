/*
 * Shares web pages to WeChat and starts WeChat login through one lazily created instance that owns
 * the registered IWXAPI. The static WXShare and WXLogin entries fetch the instance and call
 * private routines that build an SDK request and send it. Sharing first checks that the client is
 * installed, then builds a webpage message with title, description and a thumbnail cut from the
 * image URL's bitmap or, if loading fails, from a bundled drawable. The flag serves both as the
 * scene and to choose the transaction prefix.
 */
package com.rendavan.third.wx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.Toast;

import com.rendavan.home.activity.R;
import com.rendavan.third.ShareObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

/**
 * 微信分享功能
 * 
 */
public class WXBaseFunction {
	
	public static final String SEND_WX_BROADCAST = "send_wechat_third_information";
	private final String TAG = "WXBaseFunction";
	
	private static WXBaseFunction mWXBaseFunction;
	
	private Context mContext;
	private IWXAPI mWXAPI;
	
	/**
	 * The API is registered under the app id right after creation so later sendReq calls go out
	 * under it; mContext is kept for loading the fallback drawable.
	 */
	private WXBaseFunction(Context context){
		if(mWXAPI == null){
        	mWXAPI = WXAPIFactory.createWXAPI(context, WXConstants.WX_APP_ID, true);
        	mWXAPI.registerApp(WXConstants.WX_APP_ID);
        }
		mContext = context;
	}
	
	/**
	 * Same double-checked creation as the Weibo helper; the first caller's context is the one
	 * kept.
	 */
	public static WXBaseFunction getWXBaseFunction(Context context){
		if(mWXBaseFunction == null){
			synchronized (WXBaseFunction.class) {
				if(mWXBaseFunction == null){
					mWXBaseFunction = new WXBaseFunction(context);
				}
			}
		}
		return mWXBaseFunction;
	}
	
	
	private void _WXShare(Context context,ShareObject mShareObject,int flag){
		if(!mWXAPI.isWXAppInstalled()){
			Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
		}
		else{
			WXWebpageObject webPage = new WXWebpageObject();
			webPage.webpageUrl = mShareObject.getUrl();
			WXMediaMessage msg = new WXMediaMessage(webPage);
			msg.title = mShareObject.getTitle();
			
			// A null image URL means no thumbnail at all, while a URL whose bitmap cannot be
			// loaded falls back to the app drawable.
			if(mShareObject.getImageUrl() != null){
				Bitmap bm =  ImageLoader.getInstance().loadImageSync(mShareObject.getImageUrl());
				if(bm != null){
					 /*居中裁剪并缩放为缩略图*/       
		            float size = 140;        
		            float width = (float) bm.getWidth();       
		            float height = (float) bm.getHeight();        
		            float widthScale = size / width;        
		            float heightScale = size / height;        
		            // The larger ratio scales the shorter side to exactly 140. Example: a 700x280
		            // bitmap gives widthScale 0.2 and heightScale 0.5, so scale is 0.5 and
		            // size/scale is 280.
		            float scale = Math.max(widthScale, heightScale);       
		            Matrix matrix = new Matrix();        
		            matrix.postScale(scale, scale);        
		            int cropHeight;
		            // Caps the crop at the bitmap's height when size/scale comes out larger after
		            // truncation to int.
		            if ((int) (size / scale) > bm.getHeight()) {
		            	cropHeight = bm.getHeight();
		            } else {
		            	cropHeight = (int) (size / scale);
		            }
		            int cropWidth;
		            if ((int) (size / scale) > bm.getWidth()) {
		            	cropWidth = bm.getWidth();
		            } else {
		            	cropWidth = (int) (size / scale);
		            }
		            // Cuts a centered square of side size/scale and applies the matrix. In the
		            // 700x280 example that is x = (700-280)/2 = 210, y = 140-140 = 0, a 280x280
		            // region scaled by 0.5 to about 140x140. The source is recycled since only the
		            // scaled copy is used.
		            Bitmap scaledBitmap = Bitmap.createBitmap(bm, (bm.getWidth() - cropWidth) / 2, bm.getHeight() / 2 - cropHeight / 2,        
		                    cropWidth, cropHeight, matrix, true); 
		            
		            bm.recycle(); 
					msg.thumbData = Util.bmpToByteArray(scaledBitmap, true);  // 设置缩略图 

				}else{
					 // Fallback thumbnail: the bundled share_app drawable is scaled to 100x100 and
					 // the decoded original recycled.
					 Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.share_app);   
					 Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);   
					 bmp.recycle();   
					 msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  // 设置缩略图 
				}
			}
			
			msg.description = mShareObject.getContent();
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// Flag 1 selects the prefix "wxperson" and any other value "wxchat"; the same flag is
			// passed unchanged as the scene.
			String type = "wxchat";
			if(flag == 1){
				type = "wxperson";
			}
			// Prefix plus current milliseconds, for example "wxchat" followed by the time, forms
			// the transaction id.
			req.transaction = type +  String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = flag; //分享场景
			mWXAPI.sendReq(req);
			
			
		}
	}
	
	private void _WXLogin(){
		 final SendAuth.Req req = new SendAuth.Req();
         // Asks for the user-info scope with a fixed state string, which the login response
         // carries back.
         req.scope = "snsapi_userinfo";
         req.state = "rendavan_wx_login";
         mWXAPI.sendReq(req);
	}
	
	public static void WXShare(Context mContext,ShareObject mShareObject,int flag){
		getWXBaseFunction(mContext)._WXShare(mContext,mShareObject,flag);
	}
	
	public static void WXLogin(Context mContext){
		getWXBaseFunction(mContext)._WXLogin();
	}
}
