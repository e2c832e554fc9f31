/*
 * Robolectric tests for private letters and unread notices. Letters are injected with
 * EMChatManager.deliverIncoming, and the tests check the conversation list, the chat screen, the
 * red dots, the system notification and the "rendavan_im_status" broadcasts. Pass-through pushes
 * go in through MiPushClient.deliver, covering the account_freeze and comment_status extras. Each
 * test needs a user already signed in to the chat service, which startSignedIn waits for. The
 * static unread counters are reset after every test.
 */
package com.rendavan.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.util.MethodUtil;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Private letters through the chat service, their notices, and the unread-comment badge from a push. */
@RunWith(RobolectricTestRunner.class)
public class LetterTest {

	/** The unread counters are the app's static state; they are left as a fresh start has them. */
	@After
	public void clearUnreadCounts() {
		// The badge test asserts unReadMessage is exactly 1, which a count left from an earlier
		// test would break.
		MethodUtil.unReadMessage = 0;
		MethodUtil.unLetter = 0;
	}

	/** Starts the app as the account and waits until it is signed in to the chat service. */
	static RendaVanHomeActivity startSignedIn(String account) {
		RendaVanHomeActivity home = TestSupport.startAppAs(account);
		// imUser is set only after the chat login completes; letters delivered before that could
		// be lost.
		TestSupport.waitFor(() -> MethodUtil.user.getImUser() != null);
		TestSupport.settle();
		return home;
	}

	/** A letter from one user to another, as the chat server delivers it, with the sender's nick name. */
	static void letter(String fromToken, String toToken, String text) {
		EMMessage message = EMChatManager.getInstance().deliverIncoming("" + AccountSteps.id(fromToken), "" + AccountSteps.id(toToken), text);
		// The tests expect rows and notices to be titled 熊宝 followed by the sender's id; that name
		// comes from this attribute.
		message.setAttribute("fromChatNickname", "熊宝" + AccountSteps.id(fromToken));
		message.setAttribute("fromChatAvatar", "");
		message.setAttribute("fromSpecialMark", "0");
	}

	static LetterActivity letters(RendaVanHomeActivity home) {
		PersonCenterTest.my(home).findViewById(R.id.my_private_letter).performClick();
		return TestSupport.next(home, LetterActivity.class);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void theLettersListShowsEachConversationWithItsUnreadDot() {
		String me = AccountSteps.newAccount();
		// other holds a token, while me holds the account (phone) used to start the app, so me is
		// passed through token() where a token is needed.
		String other = AccountSteps.token(AccountSteps.newAccount());
		RendaVanHomeActivity home = startSignedIn(me);
		letter(other, AccountSteps.token(me), "在吗？");
		TestSupport.settle();
		LetterActivity letters = letters(home);
		ListView list = (ListView) letters.findViewById(R.id.author_listview);
		assertEquals(1, MyListsTest.rows(list).getCount());
		View row = MyListsTest.row(list, 0);
		assertEquals("熊宝" + AccountSteps.id(other), text(row, R.id.letter_name));
		assertEquals("在吗？", text(row, R.id.letter_context));
		// An unread letter shows the dot on its conversation row.
		assertEquals(View.VISIBLE, row.findViewById(R.id.un_read_img).getVisibility());
		// a letter while the chat is open re-sorts the list; back from the chat, its text lands in its own row
		letter(AccountSteps.token(AccountSteps.newAccount()), AccountSteps.token(me), "乙");
		// The re-sort runs after a delay, so 600 ms of looper time passes first. The newest
		// conversation moves to row 0, leaving other's conversation at row 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		MyListsTest.row(list, 1).performClick();
		ChatActivity chat = TestSupport.next(letters, ChatActivity.class);
		letter(other, AccountSteps.token(me), "还在吗？");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		chat.findViewById(R.id.back).performClick();
		// Robolectric does not return results by itself, so the chat's result is handed to the
		// list. The list then shows other's latest letter at row 0 and 乙 at row 1.
		shadowOf(letters).receiveResult(chat.getIntent(), Activity.RESULT_OK, shadowOf(chat).getResultIntent());
		assertEquals("还在吗？", text(MyListsTest.row(list, 0), R.id.letter_context));
		assertEquals("乙", text(MyListsTest.row(list, 1), R.id.letter_context));
	}

	@Test
	public void aLetterSentInTheChatReachesTheOtherUsersConversation() {
		String me = AccountSteps.newAccount();
		String other = AccountSteps.newAccount();
		RendaVanHomeActivity home = startSignedIn(me);
		letter(AccountSteps.token(other), AccountSteps.token(me), "你好");
		TestSupport.settle();
		LetterActivity letters = letters(home);
		MyListsTest.row((ListView) letters.findViewById(R.id.author_listview), 0).performClick();
		ChatActivity chat = TestSupport.next(letters, ChatActivity.class);
		((TextView) chat.findViewById(R.id.et_sendmessage)).setText("你好呀");
		chat.findViewById(R.id.btn_send).performClick();
		TestSupport.settle();
		// Two messages: the received "你好" and the sent "你好呀".
		assertEquals(2, MyListsTest.rows(chat.getListView()).getCount());
		EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
		input.setText("好)]");
		// With the cursor at the end of "好)]", the last cell of the face grid removes one
		// character, the ']', leaving "好)".
		input.setSelection(3);
		chat.findViewById(R.id.emoji_view).performClick();
		GridView faces = (GridView) ((ViewGroup) chat.findViewById(R.id.add_tool)).getChildAt(0);
		faces.performItemClick(null, faces.getCount() - 1, 0);
		assertEquals("好)", input.getText().toString());

		// A fresh start as the other user shows the letter from their side.
		ListView theirs = (ListView) letters(startSignedIn(other)).findViewById(R.id.author_listview);
		View row = MyListsTest.row(theirs, 0);
		assertEquals("你好呀", text(row, R.id.letter_context));
		assertEquals("熊宝" + AccountSteps.id(AccountSteps.token(me)), text(row, R.id.letter_name));
	}

	@Test
	public void aNewLetterIsNotifiedWithRedDots() {
		String me = AccountSteps.newAccount();
		String other = AccountSteps.token(AccountSteps.newAccount());
		RendaVanHomeActivity home = startSignedIn(me);
		View my = PersonCenterTest.my(home);
		// Switching to the daily tab means the letter arrives while the my tab is not in view, so
		// the dots must appear anyway.
		home.findViewById(R.id.daily).performClick();
		letter(other, AccountSteps.token(me), "新私信");
		TestSupport.waitFor(() -> home.findViewById(R.id.message_status_img).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, my.findViewById(R.id.im_status_img).getVisibility());
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The letter notice is posted under id 2.
		Notification notice = shadowOf(manager).getNotification(2);
		assertEquals("新私信", shadowOf(notice).getContentText());
		assertEquals("熊宝" + AccountSteps.id(other), shadowOf(notice).getContentTitle());
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("" + AccountSteps.id(other), tap.getStringExtra("chat_username"));
		String second = AccountSteps.token(AccountSteps.newAccount());
		letter(second, AccountSteps.token(me), "又一封");
		// A letter from a second sender replaces notification 2, so its text and its tap intent
		// now point to that sender.
		TestSupport.waitFor(() -> "又一封".equals(shadowOf(shadowOf(manager).getNotification(2)).getContentText()));
		tap = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("" + AccountSteps.id(second), tap.getStringExtra("chat_username"));
	}

	/** How many "rendavan_im_status" broadcasts one letter to the signed-in user sets off (one a chat listener). */
	static long listenersTold(String fromToken) {
		// The difference in broadcast counts before and after one letter equals the number of chat
		// listeners, since each sends one.
		long before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "rendavan_im_status".equals(i.getAction())).count();
		letter(fromToken, MethodUtil.user.getToken(), "又来了");
		TestSupport.settle();
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "rendavan_im_status".equals(i.getAction())).count() - before;
	}

	@Test
	public void aReloadOfTheUserKeepsOneLetterListener() {
		startSignedIn(AccountSteps.newAccount());
		String other = AccountSteps.token(AccountSteps.newAccount());
		long once = listenersTold(other);
		// A pass-through push with account_freeze "false". The count must not change afterwards,
		// so handling this push must not register a second listener.
		MiPushMessage push = new MiPushMessage();
		push.setAlias(MethodUtil.user.getToken());
		push.setPassThrough(1);
		push.getExtra().put("account_freeze", "false");
		MiPushClient.deliver(RuntimeEnvironment.getApplication(), push);
		TestSupport.settle();
		assertEquals(once, listenersTold(other));
	}

	@Test
	public void aCommentStatusPushShowsTheUnreadBadgeOnTheMyTab() {
		String me = AccountSteps.newAccount();
		int topic = MyListsTest.publish(AccountSteps.token(me), "等评论");
		RendaVanHomeActivity home = TestSupport.startAppAs(me);
		View badge = home.findViewById(R.id.message_status_img);
		// The badge starts hidden on a fresh start.
		assertEquals(View.GONE, badge.getVisibility());
		MyListsTest.comment(AccountSteps.token(AccountSteps.newAccount()), topic, "来了");
		MiPushMessage push = new MiPushMessage();
		push.setAlias(MethodUtil.user.getToken());
		push.setPassThrough(1);
		// comment_status "1" is what raises the unread comment badge after another account's
		// comment.
		push.getExtra().put("comment_status", "1");
		MiPushClient.deliver(home, push);
		TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals(1, MethodUtil.unReadMessage);
	}
}
