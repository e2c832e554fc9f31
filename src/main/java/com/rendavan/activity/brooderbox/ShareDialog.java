/*
 * Shows a share panel as an activity. Intent extras fill a ShareObject with title, content, link
 * and app name, then a request for the card fetches its first image thumbnail and sets it as the
 * share image when the reply arrives. Each share button hands the same ShareObject to
 * WeiboBaseFunction, WXBaseFunction or QQBaseFunction and closes the panel. The copy button puts
 * the share URL on the clipboard and shows a custom toast.
 */
package com.rendavan.activity.brooderbox;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.entity.CardDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.third.ShareObject;
import com.rendavan.third.qq.QQBaseFunction;
import com.rendavan.third.weibo.WeiboBaseFunction;
import com.rendavan.third.wx.WXBaseFunction;
import com.rendavan.util.MethodUtil;
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

public class ShareDialog extends Activity implements View.OnClickListener{
	private Context mContext;
	/**
	 * Built in the constructor but run only from initShareObject, after mShareObject and mCardID
	 * are set; the reply callback writes into mShareObject, so running it earlier could meet a
	 * null share object.
	 */
	private Runnable mCardRun;
	
	private ShareObject mShareObject;
	private int mCardID;
	private String mShareTitle;
	private String mShareContent;
	private String mShareUrl;
	private String mShareImgUrl;
	private String mUrl;

    private Toast mToast;
    private TextView toastText;
	
	public ShareDialog(){
		mCardRun = new Runnable() {
	         @Override
	         public void run() {
	        	// Requests the card by mCardID; errors are dropped, so the share object then gets
	        	// no image URL from this request.
	        	OkHttpClientService.getAsyn("http://app.sample-host.example/am-v30/api/GetTopicInfo/" + mCardID, new ResultCallback<ResponseObject<CardDetailEntity>>() {
					@Override
					public void onError(Request request, Exception e) {
					}
					@Override
					public void onResponse(ResponseObject<CardDetailEntity> response) {
						if(response.getResponse().getResult() != null){
							CardDetailEntity card = response.getResponse().getResult();
							// Only the first image's thumbnail is used; a card with no images
							// leaves the image URL unset.
							if(card != null && card.getImages() != null && card.getImages().size() > 0){
								mShareImgUrl = card.getImages().get(0).getThumbnailPath();
								mShareObject.setImageUrl(mShareImgUrl);
							}
						}
					}
				});
	         }
	     };
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.contribute_share_pop_layout);
	    mContext = this;

        mToast = MethodUtil.getToast(this);
        toastText = (TextView) mToast.getView().findViewById(R.id.toast_text);

		initShareObject();
		initOnClick();
	}
	
	private void initShareObject(){
		mShareObject = new ShareObject();
        if(getIntent() != null){
        	// A missing extra gives card ID 0, and the request is still sent with that ID.
        	mCardID = getIntent().getIntExtra("share_cardId", 0);
        	mShareContent = getIntent().getStringExtra("share_content");
        	mShareTitle = getIntent().getStringExtra("share_title");
        	mShareUrl = getIntent().getStringExtra("share_url");
        }
        
        mShareObject.setTitle(mShareTitle);
        mShareObject.setContent(mShareContent);
        mShareObject.setUrl(mShareUrl);
        mShareObject.setAppName(getResources().getString(R.string.app_name));
        // Called last, after every text field is set, so the later image update only adds to an
        // otherwise complete share object.
        mCardRun.run();
	}
	
	private void initOnClick(){
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.share_wb).setOnClickListener(this);
		findViewById(R.id.share_chat).setOnClickListener(this);
		findViewById(R.id.share_chat_friend).setOnClickListener(this);
		findViewById(R.id.share_qq).setOnClickListener(this);
		findViewById(R.id.share_zone).setOnClickListener(this);
        findViewById(R.id.copy_link).setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
		case R.id.share_wb:
			WeiboBaseFunction.WBShare(mContext, mShareObject);
			finish();
			break;
		// Both WX buttons make the same call and differ only in the scene constant passed.
		case R.id.share_chat_friend:
			WXBaseFunction.WXShare(mContext, mShareObject, SendMessageToWX.Req.WXSceneSession);
			finish();
			break;
		case R.id.share_chat:
			WXBaseFunction.WXShare(mContext, mShareObject, SendMessageToWX.Req.WXSceneTimeline);
			finish();
			break;
		// The QQ and zone buttons differ only in the int passed to QQShare.
		case R.id.share_qq:
			QQBaseFunction.QQShare(mContext, mShareObject, 3);
			finish();
			break;
		case R.id.share_zone:
			QQBaseFunction.QQShare(mContext, mShareObject, 4);
			finish();
			break;
        case R.id.copy_link:
            // Copies mShareUrl, the raw intent extra, not anything taken from the fetched card.
            ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("uri", mShareUrl);
            cbm.setPrimaryClip(clip);
            // Only the toast_text label of the view from MethodUtil.getToast is changed here.
            toastText.setText("复制成功");
            mToast.show();
            finish();

            break;
		}
	}
}
