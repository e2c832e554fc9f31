/*
 * Starts the app under Robolectric and checks launch and session events: a saved login restored or
 * dropped, first-run setup, the update offer, MiPush pass-through notices and loss of network.
 * State is read from the app's SharedPreferences files (loginToken, loginId, freeze, guide) and
 * from the static MethodUtil.user. push() builds a message addressed to the current token as alias
 * and hands it to MiPushClient.deliver, so a notice reaches the app without a real push service.
 */
package com.rendavan.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.activity.brooderbox.LoginHintDialog;
import com.rendavan.activity.brooderbox.UpdateAppDialog;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.util.MethodUtil;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start and restore the session, first run, update check, push notices, no network. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

	/**
	 * The same Application the app runs in, so its preferences, broadcasts and started activities
	 * are the ones the tests inspect.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** A pass-through push to the signed-in alias, as MiPush delivers it. */
	private void push(String key, String value) {
		MiPushMessage m = new MiPushMessage();
		// The alias is the current token, so MethodUtil.user must be set before push is called.
		m.setAlias(MethodUtil.user.getToken());
		// 1 marks a pass-through message, which goes to the app instead of being shown by the
		// system.
		m.setPassThrough(1);
		m.getExtra().put(key, value);
		MiPushClient.deliver(app, m);
	}

	@Test
	public void startRestoresTheSavedSession() {
		TestSupport.startAppAs(TestSupport.USER1);
		// The nickname, IM user and sign-in status arrive after startAppAs returns, so the test
		// waits for both fields before asserting.
		TestSupport.waitFor(() -> MethodUtil.user.getImUser() != null && MethodUtil.user.getSigninStatus() != null);
		assertEquals("小萌", MethodUtil.user.getNickName());
		assertEquals("1", MethodUtil.user.getImUser().getUserName());
		// The freeze file is keyed by user id; -1 would mean nothing was written for user 1.
		assertEquals(0, prefs("freeze").getInt("1", -1));
	}

	@Test
	public void sessionTheServerNoLongerKnowsIsCleared() {
		// A token the server does not know, with a user id beside it, imitates a session saved by
		// an earlier run.
		prefs("loginToken").edit().putString("token", "no-such-token").commit();
		prefs("loginId").edit().putInt("userId", 1).commit();
		TestSupport.startApp();
		// The test waits only for the token to go; the user id and MethodUtil.user must be gone
		// too by then.
		TestSupport.waitFor(() -> !prefs("loginToken").contains("token"));
		assertNull(MethodUtil.user);
		assertFalse(prefs("loginId").contains("userId"));
	}

	@Test
	public void firstRunShowsIntroAndCreatesTheDatabase() {
		RendaVanHomeActivity home = TestSupport.startApp();
		// install reads 1 after the first start; the default 0 means it was never set.
		assertEquals(1, prefs("guide").getInt("install", 0));
		assertTrue(app.getDatabasePath("rendavan.db").exists());
		// Picks the launcher's shortcut-install broadcast; get() throws if none was sent, which
		// fails the test.
		Intent shortcut = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(FirstActivity.class.getName(), launch.getComponent().getClassName());
		Intent intro = null;
		// Drains every activity home started, because other screens may be started beside the
		// intro.
		for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
			if (SecondLayoutIntro.class.getName().equals(i.getComponent().getClassName())) {
				intro = i;
			}
		}
		assertNotNull("intro not opened", intro);
		// Robolectric records started intents without launching them, so the intro screen is built
		// from the captured intent.
		SecondLayoutIntro screen = Robolectric.buildActivity(SecondLayoutIntro.class, intro).setup().get();
		screen.findViewById(R.id.intro_start).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void startOffersTheNewerVersion() {
		RendaVanHomeActivity home = TestSupport.startApp();
		// The update check answers later; peek leaves the intent queued for TestSupport.next to
		// take.
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null
				&& UpdateAppDialog.class.getName().equals(shadowOf(home).peekNextStartedActivity().getComponent().getClassName()));
		UpdateAppDialog dialog = TestSupport.next(home, UpdateAppDialog.class);
		dialog.findViewById(R.id.update_yes).performClick();
		Intent download = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The URL is passed as the failure message, so a mismatch shows the address that was
		// opened.
		assertTrue(download.getDataString(), download.getDataString().endsWith("/api/goGetAboutRendavan"));
	}

	@Test
	public void freezeNoticeFromPush() {
		RendaVanHomeActivity home = TestSupport.startAppAs(TestSupport.USER1);
		// Drops intents from startup, so the next one read is the one the push caused.
		shadowOf(home).clearNextStartedActivities();
		push("account_freeze", "true");
		TestSupport.settle();
		LoginHintDialog hint = TestSupport.next(home, LoginHintDialog.class);
		assertEquals("o(≧口≦)o已被萌热娘关进小黑屋，\n时间到了再放你出来！",
				((TextView) hint.findViewById(R.id.hint_text)).getText().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 carries the app title in the standard android.title extra.
		assertEquals("萌热", shadowOf(nm).getNotification(1).extras.getString("android.title"));
	}

	@Test
	public void forcedLogoutFromPush() {
		TestSupport.startAppAs(TestSupport.USER1);
		// Clears the application-level queue, where the notice started from the push is expected.
		shadowOf(app).clearNextStartedActivities();
		push("exception_login", "1");
		TestSupport.settle();
		// While the server still accepts the token, an exception_login push starts nothing.
		assertNull("the session is still valid: no notice", shadowOf(app).getNextStartedActivity());

		// The account logs in on another phone: the server ends this session and pushes.
		AccountSteps.api("Logout/" + MethodUtil.user.getToken(), "");
		push("exception_login", "1");
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		ActivityController<LoginHintDialog> hint = Robolectric.buildActivity(LoginHintDialog.class,
				shadowOf(app).getNextStartedActivity()).setup();
		assertEquals("你的账号在其他手机上进行登录，\n请确认是否为本人登录，谢谢！",
				((TextView) hint.get().findViewById(R.id.hint_text)).getText().toString());
		// By the time the notice is shown, the user and the saved token are already gone.
		assertNull(MethodUtil.user);
		assertFalse(prefs("loginToken").contains("token"));
		hint.recreate(); // turned, as on rotation: the user was already cleared
		hint.get().findViewById(R.id.yes).performClick();
		hint.pause().stop().destroy();
		Intent login = shadowOf(hint.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(2, login.getIntExtra("type", 0));
	}

	@Test
	public void noNetworkToast() {
		TestSupport.startApp();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast should set MethodUtil.network to 0
		// and show a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.settle();
		int network = MethodUtil.network;
		// The value is read first and reset to 1 before asserting, so a failing assertion does not
		// leave the shared static at 0 for other tests.
		MethodUtil.network = 1;
		assertEquals("没有互联网连接", TestSupport.lastToast());
		assertEquals(0, network);
	}
}
