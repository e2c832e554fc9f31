/*
 * Helpers the account tests share. They drive the home screen's 我的窝 tab and call the stub backend
 * over HTTP the way a second client would. With them a test can create an account, log it in and
 * check the outcome apart from the app's screens. Every backend call goes through api, which asks
 * TestSupport.server for the address each time.
 */
package com.rendavan;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.google.gson.JsonParser;
import com.rendavan.activity.personal.PersonCenterFragment;
import com.rendavan.home.activity.R;
import com.rendavan.home.activity.RendaVanHomeActivity;
import com.rendavan.util.MethodUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** Steps the account tests share: the 我的窝 tab, the backend read back, an account of the test's own. */
public final class AccountSteps {

	private AccountSteps() {
	}

	/** Opens the 我的窝 tab of the home screen and gives its view with the id. */
	public static View myTab(RendaVanHomeActivity home, int id) {
		// Clicking the tab and settling lets the fragment attach and build its view before the
		// search below.
		home.findViewById(R.id.my).performClick();
		TestSupport.settle();
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof PersonCenterFragment && f.getView() != null) {
				return f.getView().findViewById(id);
			}
		}
		throw new AssertionError("no 我的窝 tab");
	}

	/** Calls the backend as another client would (GET, or POST when a body is given); gives the JSON text. */
	public static String api(String path, String body) {
		try {
			// TestSupport.server runs on every call, so each request also resets the shared
			// LocalBroadcastManager.
			HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.server() + "/am-v30/api/" + path).openConnection();
			// Setting doOutput makes HttpURLConnection send a POST; with no body the request stays
			// a GET.
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// An HTTP error status makes getInputStream throw, which surfaces as an AssertionError
			// carrying the cause.
			try (InputStream in = c.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					bytes.write(buf, 0, n);
				}
			}
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A phone number no test has used in this JVM. */
	public static String newPhone() {
		String n = String.valueOf(System.nanoTime());
		// Keeps the last eight digits of the nanosecond clock: "123456789012345" gives
		// "13989012345", eleven digits in all.
		return "139" + n.substring(n.length() - 8);
	}

	/** Registers a new account with the password TestSupport.PASSWORD straight at the backend; gives its phone. */
	public static String newAccount() {
		String phone = newPhone();
		// The order matters. The picture code the stub records here goes back with the phone, and
		// the SMS code then read for that phone goes into the registration.
		api("GetVerificationCode", null);
		api("UserGetCAPTCHA/" + phone + "/" + StubServer.lastPictureCode(), null);
		String reply = api("UserRegister", "{\"request\":{\"captcha\":\"" + StubServer.lastSmsCode(phone)
				+ "\",\"md5Password\":\"" + MethodUtil.md5(TestSupport.PASSWORD) + "\",\"account\":\"" + phone + "\"}}");
		assertTrue(reply, reply.contains("\"success\":true"));
		return phone;
	}

	/** Logs the account in straight at the backend; gives its token. */
	public static String token(String account) {
		return new JsonParser().parse(api("UserLogin", "{\"request\":{\"account\":\"" + account + "\",\"md5Password\":\""
				+ MethodUtil.md5(TestSupport.PASSWORD) + "\"}}")).getAsJsonObject().getAsJsonObject("response")
				.getAsJsonObject("result").get("token").getAsString();
	}

	/** The user id of the account logged in with the token. */
	public static int id(String token) {
		// (?s) lets the pattern span line breaks, and the lazy prefix keeps the first "id":
		// digits. With no match the whole reply reaches parseInt, which throws.
		return Integer.parseInt(api("GetAccountInfo/" + token, null).replaceAll("(?s).*?\"id\":(\\d+).*", "$1"));
	}

	/** Can the account log in with this password? */
	public static boolean canLogIn(String phone, String password) {
		// Only a reply containing "success":true counts, so a refused login gives false; an HTTP
		// error status throws instead.
		return api("UserLogin", "{\"request\":{\"account\":\"" + phone + "\",\"md5Password\":\"" + MethodUtil.md5(password)
				+ "\"}}").contains("\"success\":true");
	}
}
