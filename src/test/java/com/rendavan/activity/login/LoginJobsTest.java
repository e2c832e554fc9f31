/*
 * Robolectric tests for the account flows behind the login screen: password login, registration
 * followed by choosing themes to follow, password reset, the agreement page, and WeChat, QQ and
 * Weibo sign-in. Codes sent by the app are read back from StubServer, which records the last
 * picture code and each phone's last SMS code. Results are checked in three places: toasts, the
 * static MethodUtil.user, and the SharedPreferences files the app writes. Delayed work runs by
 * advancing the main looper's clock with idleFor, and asynchronous results are polled with
 * waitFor.
 */
package com.rendavan.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.home.activity.wxapi.WXEntryActivity;
import com.rendavan.util.MethodUtil;
import com.tencent.connect.auth.QQAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

/** Log in, register (and follow themes), reset the password, the agreement, WeChat/QQ/Weibo sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/** From the start, logged out: 我的窝 → the avatar. */
	private static LoginActivity openLogin(RendaVanHomeActivity home) {
		// When logged out, the avatar on the my tab leads to the login screen.
		AccountSteps.myTab(home, R.id.user_update).performClick();
		return TestSupport.next(home, LoginActivity.class);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String saved(String file, String key) {
		// The raw value is concatenated with "" so any stored type compares as text; an int 1
		// gives "1", and a missing key gives "null".
		return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).getAll().get(key) + "";
	}

	/** Waits for the picture code the screen shows, then types it. */
	private static void typePictureCode(RegisterActivity r) {
		ImageView code = (ImageView) r.findViewById(R.id.code_img);
		// The image gets a bitmap only once the picture code has loaded. Reading lastPictureCode
		// before that could return an earlier code.
		TestSupport.waitFor(() -> code.getDrawable() instanceof BitmapDrawable);
		type(r, R.id.verification_code, StubServer.lastPictureCode());
	}

	private static void idleFor(long millis) {
		// Moves the main looper's clock forward by the given time, so runnables posted with a
		// delay up to that long run now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void logInWithAccountAndPassword() {
		LoginActivity login = openLogin(TestSupport.startApp());
		type(login, R.id.account_edit, TestSupport.USER1);
		type(login, R.id.password_edit, "wrong-password");
		login.findViewById(R.id.login).performClick();
		TestSupport.waitFor(() -> "账号或密码错误".equals(TestSupport.lastToast()));
		// A failed login must leave no user signed in.
		assertNull(MethodUtil.user);

		type(login, R.id.password_edit, TestSupport.PASSWORD);
		login.findViewById(R.id.login).performClick();
		TestSupport.waitFor(login::isFinishing);
		// Each value lives in its own preferences file: the user id, the token and the phone.
		assertEquals("1", saved("loginId", "userId"));
		assertEquals(MethodUtil.user.getToken(), saved("loginToken", "token"));
		assertEquals(TestSupport.USER1, saved("iphone", "phone"));
	}

	@Test
	public void registerThenFollowThemes() {
		RendaVanHomeActivity home = TestSupport.startApp();
		LoginActivity login = openLogin(home);
		login.findViewById(R.id.register_text).performClick();
		// Peeks at the request before next consumes it. The same intent is needed later so
		// receiveResult matches this request.
		Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
		RegisterActivity register = TestSupport.next(login, RegisterActivity.class);
		String phone = AccountSteps.newPhone();
		type(register, R.id.phone_edit, phone);
		// A wrong picture code is rejected before any SMS is sent.
		type(register, R.id.verification_code, "wrong");
		register.findViewById(R.id.get_code).performClick();
		TestSupport.waitFor(() -> "图形验证码错误,请刷新！".equals(TestSupport.lastToast()));

		typePictureCode(register);
		register.findViewById(R.id.get_code).performClick();
		TestSupport.waitFor(() -> "验证码已发送, 请查看手机短信!".equals(TestSupport.lastToast()));
		// After the SMS goes out, the button turns into a countdown ending in "秒后重新发送".
		assertTrue(((TextView) register.findViewById(R.id.get_code)).getText().toString().endsWith("秒后重新发送"));
		type(register, R.id.phone_code_edit, StubServer.lastSmsCode(phone));
		type(register, R.id.password_edit, "abc123");
		type(register, R.id.again_password_edit, "abc123");
		register.findViewById(R.id.register).performClick();
		TestSupport.waitFor(register::isFinishing);
		assertEquals("获得称谓\"熊宝\"", TestSupport.lastToast());

		// Android hands the result back to the login screen, which logs in and asks the home screen for the themes dialog.
		shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		TestSupport.waitFor(() -> login.isFinishing() && MethodUtil.user != null);
		assertEquals(phone, saved("iphone", "phone"));
		// Two seconds of looper time let the delayed theme dialog appear.
		idleFor(2000);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog follow = ShadowDialog.getLatestDialog();
		follow.findViewById(R.id.follow_theme).performClick();
		// Submitting with no theme chosen only gives the pick-at-least-one toast.
		assertEquals("请选择1个以上的主题进行关注", TestSupport.lastToast());
		ViewGroup grid = (ViewGroup) follow.findViewById(R.id.theme_gridview);
		TestSupport.waitFor(() -> grid.getChildCount() > 0);
		grid.getChildAt(0).performClick();
		follow.findViewById(R.id.follow_theme).performClick();
		TestSupport.settle();
		assertEquals("欢迎加入熊窝", TestSupport.lastToast());
		// Polls the API until the new user's followed themes include one with hasFollowed 1.
		TestSupport.waitFor(() -> AccountSteps.api("MyFollowThemes_v2/" + MethodUtil.user.getToken(), null)
				.contains("\"hasFollowed\":1"));
	}

	@Test
	public void resetForgottenPassword() {
		// newAccount registers an account and returns its phone number, which the reset below
		// targets.
		String phone = AccountSteps.newAccount();
		LoginActivity login = openLogin(TestSupport.startApp());
		login.findViewById(R.id.forget_text).performClick();
		RegisterActivity find = TestSupport.next(login, RegisterActivity.class);
		// The reset reuses RegisterActivity; only the header title tells the mode apart.
		assertEquals("找回密码", ((TextView) find.findViewById(R.id.rendavan_header_name)).getText().toString());
		// Here the picture code is entered before the phone, unlike in registration.
		typePictureCode(find);
		// A freshly generated phone has no account, so the code request fails with "该手机未注册".
		type(find, R.id.phone_edit, AccountSteps.newPhone());
		find.findViewById(R.id.get_code).performClick();
		TestSupport.waitFor(() -> "该手机未注册".equals(TestSupport.lastToast()));

		type(find, R.id.phone_edit, phone);
		find.findViewById(R.id.get_code).performClick();
		TestSupport.waitFor(() -> "验证码已发送, 请查看手机短信!".equals(TestSupport.lastToast()));
		type(find, R.id.phone_code_edit, StubServer.lastSmsCode(phone));
		type(find, R.id.password_edit, "newpass1");
		type(find, R.id.again_password_edit, "newpass1");
		find.findViewById(R.id.register).performClick();
		TestSupport.waitFor(find::isFinishing);
		assertEquals("密码已重置", TestSupport.lastToast());
		// Logging in with the new password proves the server stored it.
		assertTrue(AccountSteps.canLogIn(phone, "newpass1"));
	}

	@Test
	public void openTheAgreement() {
		LoginActivity login = openLogin(TestSupport.startApp());
		login.findViewById(R.id.register_text).performClick();
		RegisterActivity register = TestSupport.next(login, RegisterActivity.class);
		register.findViewById(R.id.account_xy).performClick();
		AccountAgreementWebActivity agreement = TestSupport.next(register, AccountAgreementWebActivity.class);
		WebView web = (WebView) agreement.findViewById(R.id.web_view);
		// Only the path suffix is checked, so the test does not depend on the host.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/am-v30/api/goGetAgreement"));
	}

	@Test
	public void logInWithWeChat() {
		LoginActivity login = openLogin(TestSupport.startApp());
		login.findViewById(R.id.login_wx).performClick();
		// WeChat sign-in completes only after stepping into WXEntryActivity.
		TestSupport.next(login, WXEntryActivity.class);
		TestSupport.waitFor(() -> MethodUtil.user != null);
		// A second of looper time lets the login screen finish after its delay.
		idleFor(1000);
		assertTrue(login.isFinishing());
		assertEquals("登录成功", TestSupport.lastToast());
		assertTrue(MethodUtil.user.getNickName().startsWith("微信用户"));
		assertEquals(MethodUtil.user.getToken(), saved("loginToken", "token"));
	}

	@Test
	public void logInWithQQ() {
		Context app = RuntimeEnvironment.getApplication();
		// Clears any QQ session left by earlier tests, so the tap starts a fresh sign-in.
		QQAuth.createInstance("YOUR_QQ_APP_ID", app).logout(app);
		LoginActivity login = openLogin(TestSupport.startApp());
		login.findViewById(R.id.login_qq).performClick();
		TestSupport.waitFor(() -> MethodUtil.user != null);
		idleFor(1000);
		assertTrue(login.isFinishing());
		assertEquals("登录成功", TestSupport.lastToast());
		assertTrue(MethodUtil.user.getNickName().startsWith("QQ用户"));
		// For QQ the saved user id is checked instead of the token.
		assertEquals(MethodUtil.user.getId() + "", saved("loginId", "userId"));
	}

	@Test
	public void logInWithWeibo() {
		LoginActivity login = openLogin(TestSupport.startApp());
		login.findViewById(R.id.login_wb).performClick();
		TestSupport.waitFor(() -> MethodUtil.user != null);
		idleFor(1000);
		assertTrue(login.isFinishing());
		assertEquals("登录成功", TestSupport.lastToast());
		assertTrue(MethodUtil.user.getNickName().startsWith("微博用户"));
		assertEquals(MethodUtil.user.getToken(), saved("loginToken", "token"));
	}
}
