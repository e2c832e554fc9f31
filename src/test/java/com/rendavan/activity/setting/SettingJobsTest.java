/*
 * Exercises the settings actions that depend on the server and on the login session: the update
 * check, logging out, changing the password, and using settings with nobody logged in.
 * openSettings starts the app logged in and opens settings through the gear on the 我的窝 tab. Most
 * results are read from toasts or from the next started screen.
 */
package com.rendavan.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.brooderbox.UpdateAppDialog;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The manual update check, log out and change password, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

	/** From the start, logged in: 我的窝 → the gear. */
	private static SettingActivity openSettings(String account) {
		com.rendavan.home.activity.RendaVanHomeActivity home = TestSupport.startAppAs(account);
		// On the 我的窝 tab the gear is the view with id back.
		AccountSteps.myTab(home, R.id.back).performClick();
		return TestSupport.next(home, SettingActivity.class);
	}

	@Test
	public void manualUpdateCheck() {
		SettingActivity settings = openSettings(TestSupport.USER1);
		settings.findViewById(R.id.update_version).performClick();
		// The update check answers later, so the test waits for the dialog to be started before
		// opening it.
		TestSupport.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		UpdateAppDialog dialog = TestSupport.next(settings, UpdateAppDialog.class);
		dialog.findViewById(R.id.update_cancel).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void manualUpdateCheckWhenCurrent() {
		Context app = RuntimeEnvironment.getApplication();
		// The installed versionName is changed before the app starts, and with it the check
		// reports 已是最新版本 instead of opening the dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.6";
		SettingActivity settings = openSettings(TestSupport.USER1);
		settings.findViewById(R.id.update_version).performClick();
		TestSupport.waitFor(() -> "已是最新版本".equals(TestSupport.lastToast()));
	}

	@Test
	public void logOut() {
		SettingActivity settings = openSettings(TestSupport.USER1);
		// The token is taken before logging out so the server's answer for it can be checked
		// afterwards.
		String token = MethodUtil.user.getToken();
		settings.findViewById(R.id.out_account).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		TestSupport.waitFor(settings::isFinishing);
		// Logging out clears the user, the push alias and the saved token, and the server then
		// rejects the old token with ILLEGAL_TOKEN.
		assertNull(MethodUtil.user);
		assertNull(MiPushClient.getAlias());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("loginToken", 0).contains("token"));
		assertTrue(AccountSteps.api("GetAccountInfo/" + token, null).contains("ILLEGAL_TOKEN"));
	}

	@Test
	public void changePassword() {
		// A fresh account is used so that changing its password leaves the shared test users
		// untouched.
		String phone = AccountSteps.newAccount();
		SettingActivity settings = openSettings(phone);
		settings.findViewById(R.id.update_password).performClick();
		UpdatePasswordActivity update = TestSupport.next(settings, UpdatePasswordActivity.class);
		((TextView) update.findViewById(R.id.old_password_edit)).setText(TestSupport.PASSWORD);
		((TextView) update.findViewById(R.id.password_edit)).setText("newpass2");
		((TextView) update.findViewById(R.id.again_password_edit)).setText("newpass3");
		update.findViewById(R.id.update).performClick();
		// Mismatched new passwords are refused at once with a toast, and the screen stays open.
		assertEquals("两次新密码不一致，请重新输入", TestSupport.lastToast());

		((TextView) update.findViewById(R.id.again_password_edit)).setText("newpass2");
		update.findViewById(R.id.update).performClick();
		TestSupport.waitFor(update::isFinishing);
		assertEquals("密码修改成功", TestSupport.lastToast());
		// The new password works for logging in.
		assertTrue(AccountSteps.canLogIn(phone, "newpass2"));
	}

	@Test
	public void settingsWithoutASessionRefuseInsteadOfCrashing() {
		// The settings screen can be shown with no one logged in (e.g. brought back after the app was killed).
		TestSupport.startApp();
		// Built directly after an app start that logs nobody in, so no session exists.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.update_password).performClick();
		// The password screen still opens.
		TestSupport.next(settings, UpdatePasswordActivity.class);
		FeedBackActivity feedback = SettingTest.feedback(settings, "希望能夜间模式");
		// Feedback is refused with an ILLEGAL_TOKEN toast, and the screen stays open.
		TestSupport.waitFor(() -> "ILLEGAL_TOKEN".equals(TestSupport.lastToast()));
		assertFalse(feedback.isFinishing());
		settings.findViewById(R.id.out_account).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		TestSupport.settle();
		// Confirming log out with no session leaves the settings screen open.
		assertFalse(settings.isFinishing());
	}
}
