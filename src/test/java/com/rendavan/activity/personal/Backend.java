package com.rendavan.activity.personal;

import com.rendavan.TestSupport;
import com.rendavan.util.MethodUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** Sets up what a test needs on the stub backend by calling it directly, as another user's app would. */
final class Backend {

	private Backend() {
	}

	/** Calls /am-v30/api/{path} (a POST when there is a body) and gives the answer's text. */
	static String api(String path, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.server() + "/am-v30/api/" + path).openConnection();
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0; ) {
					text.write(b, 0, n);
				}
			}
			return text.toString("UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Registers a new account (password TestSupport.PASSWORD) and gives its phone number. */
	static synchronized String register() {
		String phone = "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
		api("GetVerificationCode", null);
		api("UserGetCAPTCHA/" + phone + "/" + StubServer.lastPictureCode(), null);
		api("UserRegister", "{\"request\":{\"account\":\"" + phone + "\",\"md5Password\":\"" + MethodUtil.md5(TestSupport.PASSWORD)
				+ "\",\"captcha\":\"" + StubServer.lastSmsCode(phone) + "\"}}");
		return phone;
	}

	/** Logs the account in and gives its token. */
	static String token(String account) {
		return api("UserLogin", "{\"request\":{\"account\":\"" + account + "\",\"md5Password\":\"" + MethodUtil.md5(TestSupport.PASSWORD) + "\"}}")
				.replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
	}

	/** The account's user id. */
	static int id(String token) {
		return Integer.parseInt(api("GetAccountInfo/" + token, null).replaceAll("(?s).*?\"id\":(\\d+).*", "$1"));
	}
}
