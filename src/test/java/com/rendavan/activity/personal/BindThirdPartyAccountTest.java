/*
 * Robolectric tests for the social binding screen reached from the my tab. One test binds and then
 * unbinds WeChat, QQ and Weibo in turn, checking the row labels, the toasts, the confirmation
 * dialog and the server's binding state. The others check that taps do nothing when the status
 * failed to load, and that the account 13800000004 is refused. TestSupport starts the app as an
 * account, and AccountSteps reaches the my tab and calls the API.
 */
package com.rendavan.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.home.activity.wxapi.WXEntryActivity;
import com.rendavan.util.MethodUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Bind and unbind a social account from 我的窝 → 社交绑定. */
@RunWith(RobolectricTestRunner.class)
public class BindThirdPartyAccountTest {

	private static BindThirdPartyAccountActivity openBinding(String account) {
		RendaVanHomeActivity home = TestSupport.startAppAs(account);
		AccountSteps.myTab(home, R.id.social_bind).performClick();
		return TestSupport.next(home, BindThirdPartyAccountActivity.class);
	}

	private static String text(BindThirdPartyAccountActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void bindAndUnbindEachAccount() {
		BindThirdPartyAccountActivity bind = openBinding(AccountSteps.newAccount());
		// a QQ session left by an earlier sign-in only makes the first tap sign it out
		bind.mQQAuth.logout(bind);
		// Each row begins unbound on a new account and is left unbound again, so the order of the
		// three calls does not matter.
		bindAndUnbind(bind, R.id.bind_wx_view, "微信", "wx");
		bindAndUnbind(bind, R.id.bind_qq_view, "QQ", "qq");
		bindAndUnbind(bind, R.id.bind_wb_view, "微博", "wb");
	}

	private static void bindAndUnbind(BindThirdPartyAccountActivity bind, int view, String name, String key) {
		// "未绑定" appears only after the status loads; tapping earlier would act on a row that has
		// no state yet.
		TestSupport.waitFor(() -> "未绑定".equals(text(bind, view)));
		bind.findViewById(view).performClick();
		// WeChat finishes through WXEntryActivity, which must be stepped into. QQ and Weibo bind
		// without a new activity.
		if (view == R.id.bind_wx_view) {
			TestSupport.next(bind, WXEntryActivity.class);
		}
		TestSupport.waitFor(() -> "已绑定".equals(text(bind, view)));
		assertEquals("绑定成功", TestSupport.lastToast());

		bind.findViewById(view).performClick();
		// Tapping a bound row opens a confirmation dialog instead of binding again.
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The prompt names the service; for "QQ" it reads "确定解除QQ绑定吗？".
		assertEquals("确定解除" + name + "绑定吗？", ((TextView) confirm.findViewById(R.id.dialog_hint_text)).getText().toString());
		confirm.findViewById(R.id.delete_yes_view).performClick();
		TestSupport.waitFor(() -> "未绑定".equals(text(bind, view)));
		assertEquals("解绑成功", TestSupport.lastToast());
		// The server must report the key as 0, so the unbind really reached it and not only the
		// label.
		assertTrue(AccountSteps.api("ShowThirdPartyBinding/" + MethodUtil.user.getToken(), null).contains("\"" + key + "\":0"));
	}

	@Test
	public void tappingARowWhenTheStatusFailedToLoadDoesNothing() {
		RendaVanHomeActivity home = TestSupport.startAppAs(AccountSteps.newAccount());
		View entry = AccountSteps.myTab(home, R.id.social_bind);
		// Going offline before the screen opens makes the status request fail. The server is
		// restored before the taps.
		MyListsTest.offline();
		entry.performClick();
		BindThirdPartyAccountActivity bind = TestSupport.next(home, BindThirdPartyAccountActivity.class);
		TestSupport.server();
		// Clears the activities recorded so far, so the final assertion sees only what the two
		// taps started.
		shadowOf(bind).clearNextStartedActivities();
		bind.findViewById(R.id.bind_qq_view).performClick();
		bind.findViewById(R.id.bind_wx_view).performClick();
		assertNull(shadowOf(bind).getNextStartedActivity());
	}

	@Test
	public void frozenAccountCannotBind() {
		BindThirdPartyAccountActivity bind = openBinding("13800000004");
		TestSupport.waitFor(() -> "未绑定".equals(text(bind, R.id.bind_wx_view)));
		bind.findViewById(R.id.bind_wx_view).performClick();
		// The message is passed to assertTrue so a failure shows the actual toast. The test sets
		// up nothing; the refusal comes from this account's state on the server.
		assertTrue(TestSupport.lastToast(), TestSupport.lastToast().startsWith("o(≧口≦)o已被萌热娘关进小黑屋"));
	}
}
