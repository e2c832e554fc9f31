/*
 * Handles an ordered broadcast announcing a new chat message and stops it from reaching other
 * receivers. It looks up the message by msgid and the conversation by from through the EaseMob
 * chat manager. The sender's nickname and avatar come from attributes on the conversation's last
 * message. It then posts one notification that opens ChatActivity for that sender.
 */
package com.rendavan.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.rendavan.activity.personal.ChatActivity;
import com.rendavan.home.activity.R;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

public class NewMessageBroadcastReceiver extends BroadcastReceiver {

    public NewMessageBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stops lower-priority receivers of this ordered broadcast from getting the message.
        abortBroadcast();

        String msgId = intent.getStringExtra("msgid");
        String username = intent.getStringExtra("from");
        EMMessage message = EMChatManager.getInstance().getMessage(msgId);
        EMConversation conversation = EMChatManager.getInstance().getConversation(username);
        // These stay empty strings if reading an attribute throws, since the catch only logs. If
        // the nickname read fails, the avatar is never read.
        String nickName = "";
        String avatar = "";
        try {
            nickName = conversation.getLastMessage().getStringAttribute("fromChatNickname");
            avatar = conversation.getLastMessage().getStringAttribute("fromChatAvatar");
        } catch (EaseMobException e) {
            e.printStackTrace();
        }

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        Intent resultIntent = new Intent(context, ChatActivity.class);
        resultIntent.putExtra("chat_username", username);
        resultIntent.putExtra("chat_nickname", nickName);
        resultIntent.putExtra("chat_avatar", avatar);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
              Intent.FLAG_ACTIVITY_CLEAR_TOP);
         // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
         // PendingIntent whose extras are replaced by the latest sender's.
         PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
               resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The content text is the message text only for text bodies; any other body type shows an
        // empty line.
        mBuilder.setContentTitle(nickName)
                .setContentText(conversation.getLastMessage().getBody() instanceof TextMessageBody
                        ? ((TextMessageBody) conversation.getLastMessage().getBody()).getMessage() : "")
                .setContentIntent(resultPendingIntent)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.app_launcher);
        Notification notification = mBuilder.build();
        // Assigning the field replaces all flags with AUTO_CANCEL, so tapping the notification
        // dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The fixed id 2 makes each new message replace the previous notification rather than
        // stack.
        mNotificationManager.notify(2, notification);

        // For group chats the message's recipient is used in place of the sender name.
        String fromUsername = username;
        // 消息发送方
        if (message.getChatType() == EMMessage.ChatType.GroupChat)// 群聊消息
            fromUsername = message.getTo();
        if (!fromUsername.equals(fromUsername)) {
        }
    }
}
