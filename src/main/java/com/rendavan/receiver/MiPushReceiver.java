/*
 * Receives Xiaomi push callbacks. Pass-through messages sent to an alias are routed by extra key:
 * account_freeze and comment_status are rebroadcast, and exception_login triggers a server account
 * check that can open LoginHintDialog. A tapped notification opens the home activity. Command and
 * registration results record the reg id, alias, topic and accept window on success. mContext is
 * captured in onReceivePassThroughMessage and later read by the asynchronous callback in mUserRun,
 * so that runnable must only run after that method has set it.
 */
package com.rendavan.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.rendavan.activity.brooderbox.LoginHintDialog;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.squareup.okhttp.Request;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 自定义的小米推送的 BroadcastReceive
 */
public class MiPushReceiver extends PushMessageReceiver {
    private static final String TAG = "JPush";

    /**
     * Filled from whichever of topic, alias or user account a message carries, or from successful
     * command results; each receiver instance keeps its own copies.
     */
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;

    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mRegId;
    /**
     * Extra keys checked in pass-through messages; each is also reused unchanged as the action of
     * the broadcast it triggers.
     */
    private static final String ACCOUNT_FREEZE = "account_freeze";
    private static final String EXCEPTION_LOGIN = "exception_login";
    private static final String COMMENT_STATUS = "comment_status";
    /**
     * Kept so the account-info callback in mUserRun can start LoginHintDialog after
     * onReceivePassThroughMessage has returned.
     */
    private Context mContext;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        mContext = context;
        Log.v("wjq",
                "mMessage = " + mMessage + "--"
                        + message.getExtra().get(ACCOUNT_FREEZE) + " login = " + message.getExtra().get(EXCEPTION_LOGIN));

        // Topic takes precedence over alias, and alias over user account. Extras are acted on only
        // when the message came by alias with no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
            // Only the first matching extra is handled, so a message carrying both account_freeze
            // and exception_login sends just the freeze broadcast.
            if (message.getExtra().get(ACCOUNT_FREEZE) != null) {
                Intent intent = new Intent(ACCOUNT_FREEZE);
                intent.putExtra("status", message.getExtra().get(ACCOUNT_FREEZE));
                context.sendBroadcast(intent);
            } else if (message.getExtra().get(EXCEPTION_LOGIN) != null) {
                // The account check builds its request from the logged-in user's token, so nothing
                // happens when MethodUtil.user is null.
                if (MethodUtil.user != null) {
                    // run() is called directly on this thread; the network request itself goes
                    // through OkHttpClientService.getAsyn.
                    mUserRun.run();
                }
            }else if (message.getExtra().get(COMMENT_STATUS) != null) {
                // This broadcast carries no extras, only the action.
                Intent intent = new Intent(COMMENT_STATUS);
                context.sendBroadcast(intent);
            }
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }


    //小米通知点击之后回调此方法
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        mMessage = message.getContent();
        // NEW_TASK is required because a receiver's context is not an Activity. CLEAR_TOP brings
        // an existing home instance forward by removing the activities above it, and the whole
        // push message is passed as extras.
        Intent i = new Intent(context,RendaVanHomeActivity.class);
        i.putExtras(message.toBundle());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }

    }
    //当小米手机收到小米推送的通知消息回调此方法
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {

        // Arrival of a notification only records its addressing fields and performs no other
        // action.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }

    }
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        // Arguments are read by position and are null when absent. For example, a register result
        // with arguments [regId] gives cmdArg1 = regId and cmdArg2 = null.
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 is treated as success for every command; any other code leaves
            // the stored fields unchanged.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
            }

        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }

        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }

        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }

        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0) {
                // accept-time reports two arguments, the start and end of the window, stored in
                // that order.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    //当小米手机注册时回调此方法
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // Repeats the register branch of onCommandResult, so the registration id is recorded
        // whichever callback reports it.
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
            }
        }
    }
    private void processCustomMessage(Context context, Bundle bundle) {

    }
    /**
     * Asks the server for account info using the current token. A response with no envelope, no
     * result, no token, or a false success flag opens LoginHintDialog with type 0. Network errors
     * fall to the empty onError, so a failed request never prompts.
     */
    private Runnable mUserRun = new Runnable() {
        @Override
        public void run() {
            OkHttpClientService.getAsyn("http://app.sample-service.example/am-v30/api/GetAccountInfo/"
                    + MethodUtil.user.getToken(), new ResultCallback<ResponseObject<UserEntity>>() {
                @Override
                public void onError(Request request, Exception e) {
                }

                @Override
                public void onResponse(ResponseObject<UserEntity> response) {

                    if (response == null
                            || response.getResponse() == null
                            || response.getResponse().getResult() == null
                            || response.getResponse().getResult().getToken() == null
                            || !response.getResponse().isSuccess()) {
                        // Uses the mContext captured in onReceivePassThroughMessage; NEW_TASK is
                        // needed because that context is not an Activity.
                        Intent intent = new Intent(mContext, LoginHintDialog.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("type", 0);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    };
}
