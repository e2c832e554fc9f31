/*
 * Harness the app tests share. server starts the stub backend and clears per-application state.
 * startApp and startAppAs bring up the home screen logged out or logged in. waitFor, settle and
 * next move the app along by running the Robolectric main looper and launching the activities it
 * asks for. Both start methods reset the static MethodUtil.user before building any screen.
 */
package com.rendavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.login.LoginActivity;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.util.MethodUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Starts the stub backend once per JVM, starts the app as the launcher does and drives its screens. */
public final class TestSupport {

	/** Seeded accounts (stubs/seed.json); their password is 123456. */
	public static final String USER1 = "13800000001";
	public static final String USER2 = "13800000002";
	public static final String PASSWORD = "123456";

	private TestSupport() {
	}

	/** Starts the stub server (once) and points the app's client at it. */
	public static String server() {
		String url = StubServer.start();
		// Set on every call, before any screen is built, so the client reads this address.
		System.setProperty("rendavan.server", url);
		// Each test runs in a new application, as after a process start; the screens that earlier
		// tests left open stay registered on the static LocalBroadcastManager, so it starts anew too.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return url;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		// Measured in wall-clock time because answers come from the running stub server. Each
		// round idles the looper, checks, then sleeps 20 ms, for up to ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// An exception from the condition fails the test at once rather than being
				// retried.
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not reached in time");
	}

	/** Lets pending network answers arrive for a moment. */
	public static void settle() {
		// About half a second: 25 rounds of idling and a 20 ms sleep, plus a last idle so work
		// posted during the final sleep still runs.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the program from the manifest's launcher, as Android does, and returns the home screen. */
	public static RendaVanHomeActivity startApp() {
		server();
		signOut();
		return launchHome();
	}

	/** Lets answers still on their way to an earlier test land, then forgets the session. */
	private static void signOut() {
		settle();
		MethodUtil.user = null;
	}

	private static RendaVanHomeActivity launchHome() {
		Context context = RuntimeEnvironment.getApplication();
		Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		// Follows activities that finish themselves after starting the next one. Each finishing
		// screen must have started another, and the last must be a RendaVanHomeActivity or the
		// cast fails.
		while (activity.isFinishing()) {
			activity = launch(shadowOf(activity).getNextStartedActivity());
		}
		settle();
		return (RendaVanHomeActivity) activity;
	}

	/** Logs in through the login screen and then starts the program, which restores the saved session. */
	public static RendaVanHomeActivity startAppAs(String account) {
		server();
		signOut();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.account_edit)).setText(account);
		((TextView) login.findViewById(R.id.password_edit)).setText(PASSWORD);
		login.findViewById(R.id.login).performClick();
		// Login counts as done once the session holds a token and the login screen has finished
		// itself.
		waitFor(() -> MethodUtil.user != null && MethodUtil.user.getToken() != null && login.isFinishing());
		RendaVanHomeActivity home = launchHome();
		// Waits for the nickname as the sign that the restored user's data has arrived.
		waitFor(() -> MethodUtil.user != null && MethodUtil.user.getNickName() != null);
		return home;
	}

	/** Builds and shows the activity the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Consumes the queued intent, so a caller that needs it later must peek at it first.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Launched with the same intent so its extras reach the new screen.
		T activity = (T) launch(intent);
		settle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup runs the create, start and resume steps, so the screen is visible when
			// returned.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The text of the last toast the app showed (its view holds R.id.toast_text). */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// A custom toast view is read first, otherwise the plain toast text; null when no toast
		// was shown since the last reset.
		if (toast.getView() != null) {
			TextView text = (TextView) toast.getView().findViewById(R.id.toast_text);
			if (text != null) {
				return text.getText().toString();
			}
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
