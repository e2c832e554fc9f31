package com.rendavan.activity.personal;

import com.rendavan.AccountSteps;
import com.rendavan.TestSupport;
import com.rendavan.util.MethodUtil;

/** Sets up what a test needs on the stub backend by calling it directly, as another user's app would. */
final class Backend {

	private Backend() {
	}

	static String api(String path, String body) {
		return AccountSteps.api(path, body);
	}

	/** Registers a new account (password TestSupport.PASSWORD) and gives its phone number. */
	static String register() {
		return AccountSteps.newAccount();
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
