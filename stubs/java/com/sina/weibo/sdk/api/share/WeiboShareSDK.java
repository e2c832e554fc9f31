// Stand-in for the Weibo SDK: an installed Weibo app that posts every share at once.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {
    /** The action Weibo answers a share with; the app's WeiboActivity handles it. */
    public static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    private static final String EXTRA_ERR_CODE = "weibo_resp_errcode";
    private static final String EXTRA_TRANSACTION = "weibo_resp_transaction";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        // The context and app key are ignored, and every call gives a new API object.
        return new ShareApi();
    }

    private static class ShareApi implements IWeiboShareAPI {
        @Override
        public boolean registerApp() {
            return true;
        }

        /** Answers as Weibo does after posting: starts the app's WeiboActivity with the result. */
        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            String pkg = activity.getPackageName();
            Intent intent = new Intent(ACTION_SDK_REQ_ACTIVITY).setClassName(pkg, pkg + ".WeiboActivity");
            intent.putExtra(EXTRA_ERR_CODE, 0);
            intent.putExtra(EXTRA_TRANSACTION, request.transaction);
            activity.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse resp = new BaseResponse();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            response.onResponse(resp);
            return true;
        }
    }
}
